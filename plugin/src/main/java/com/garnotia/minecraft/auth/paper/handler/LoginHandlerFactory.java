/*
 * Builds a new LoginHandler for one player on each getInstance call. It wires in the
 * configuration, services, storage and managers that were supplied once to the constructor. Every
 * handler shares those same collaborator instances; only the player and the gslink flag differ
 * between calls. Each handler also receives the plugin's MapDisplay, which is looked up again on
 * every call, and a callback that ignores its single argument and does nothing.
 */
package com.garnotia.minecraft.auth.paper.handler;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.ban.BanManager;
import com.garnotia.minecraft.auth.common.configuration.LanguageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.MessageConfiguration;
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
     * This is used only to look up the MapDisplay each time getInstance runs.
     */
    private final GSAuthPaper plugin;
    private final GSAuthEventManager eventManager;
    private final ServerConfiguration config;
    private final MessageConfiguration messages;
    private final LanguageConfiguration lang;
    private final IProfileService service;
    private final IWebHookService webHookService;
    private final ILogger logger;
    private final BanManager banManager;
    private final IGSAuthRequiredCache requiredCache;
    private final IPlayerStorage playerStorage;
    private final PlaceholderService placeholderService;
    private final IOnboardingService onboardingService;
    /**
     * The constructor only stores references. Each one is passed unchanged to every handler built
     * later, so a null here reaches all of them.
     */
    public LoginHandlerFactory(GSAuthPaper plugin, GSAuthEventManager eventManager, ServerConfiguration config, MessageConfiguration messages, LanguageConfiguration lang, IProfileService service, IWebHookService webHookService, ILogger logger, BanManager banManager, IGSAuthRequiredCache requiredCache, IPlayerStorage playerStorage, PlaceholderService placeholderService, IOnboardingService onboardingService) {
        this.plugin = plugin;
        this.eventManager = eventManager;
        this.config = config;
        this.messages = messages;
        this.lang = lang;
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
        // The arguments follow LoginHandler's constructor order, which differs from this class's
        // field order: logger comes before service, and playerStorage before webHookService.
        // Swapping arguments of matching types would still compile, so check the order when
        // editing. The empty lambda fills the callback slot.
        return new LoginHandler(player, config, messages, lang, logger, service, playerStorage, webHookService, banManager, eventManager, MapDisplay.getInstance(plugin), ignore -> {

        }, requiredCache, placeholderService, onboardingService, gslink);
    }
}
