/*
 * Builds a LoginHandler for a player on the Paper server. Each handler gets the configuration,
 * services, storage, ban and event components given once at construction, plus the Paper map
 * display. The factory holds no per-player state, so one instance can serve every player.
 */
package com.garnotia.minecraft.auth.paper.handler;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.ban.BanManager;
import com.garnotia.minecraft.auth.common.configuration.ServerConfiguration;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.handler.ILoginHandlerFactory;
import com.garnotia.minecraft.auth.common.handler.LoginHandler;
import com.garnotia.minecraft.auth.common.listener.IGSAuthRequiredCache;
import com.garnotia.minecraft.auth.common.onboarding.IOnboardingService;
import com.garnotia.minecraft.auth.common.placeholder.PlaceholderService;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.shared.event.GSAuthEventManager;
import com.garnotia.minecraft.auth.common.webhook.IWebHookService;
import com.garnotia.minecraft.auth.paper.GSAuthPaper;
import com.garnotia.minecraft.auth.paper.map.MapDisplay;

public class LoginHandlerFactory implements ILoginHandlerFactory {

    /**
     * Used only to obtain the MapDisplay instance handed to each handler.
     */
    private final GSAuthPaper plugin;
    private final GSAuthEventManager eventManager;
    /**
     * These and the remaining fields are forwarded to LoginHandler unchanged.
     */
    private final ServerConfiguration config;
    private final IProfileService service;
    private final IWebHookService webHookService;
    private final ILogger logger;
    private final BanManager banManager;
    private final IGSAuthRequiredCache requiredCache;
    private final IPlayerStorage playerStorage;
    private final PlaceholderService placeholderService;
    private final IOnboardingService onboardingService;

    public LoginHandlerFactory(GSAuthPaper plugin, GSAuthEventManager eventManager, ServerConfiguration config, IProfileService service, IWebHookService webHookService, ILogger logger, BanManager banManager, IGSAuthRequiredCache requiredCache, IPlayerStorage playerStorage, PlaceholderService placeholderService, IOnboardingService onboardingService) {
        this.plugin = plugin;
        this.eventManager = eventManager;
        this.config = config;
        this.service = service;
        this.webHookService = webHookService;
        this.logger = logger;
        this.banManager = banManager;
        this.requiredCache = requiredCache;
        this.playerStorage = playerStorage;
        this.placeholderService = placeholderService;
        this.onboardingService = onboardingService;
    }

    @Override
    public LoginHandler getInstance(IPlayer player, boolean gslink) {
        // A new handler is created on every call. The callback argument is a lambda that ignores
        // its input and does nothing. The gslink flag is passed through unchanged, and
        // MapDisplay.getInstance is asked again each time rather than cached here.
        return new LoginHandler(player, config, logger, service, playerStorage, webHookService, banManager, eventManager, MapDisplay.getInstance(plugin), ignore -> {
        }, requiredCache, placeholderService, onboardingService, gslink);
    }
}
