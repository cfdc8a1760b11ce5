package com.garnotia.minecraft.auth.bungeecord.handler;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.ban.BanManager;
import com.garnotia.minecraft.auth.common.configuration.LanguageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.MessageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.ProxyConfiguration;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.handler.ILoginHandlerFactory;
import com.garnotia.minecraft.auth.common.handler.LoginHandler;
import com.garnotia.minecraft.auth.common.listener.IGSAuthRequiredCache;
import com.garnotia.minecraft.auth.common.onboarding.IOnboardingService;
import com.garnotia.minecraft.auth.common.placeholder.PlaceholderService;
import com.garnotia.minecraft.auth.common.platform.proxy.BackendServerCommunicator;
import com.garnotia.minecraft.auth.common.platform.proxy.ProxyMapDisplay;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.shared.event.GSAuthEventManager;
import com.garnotia.minecraft.auth.common.webhook.IWebHookService;

import java.util.function.Consumer;

/**
 * Handler Builder
 *
 * Builds one LoginHandler per call from dependencies that are fixed at construction. Every handler
 * this factory returns shares the same service, storage, cache and configuration instances.
 */
public class LoginHandlerFactory implements ILoginHandlerFactory {

    /**
     * Shared dependencies held once, so each per-player handler needs only the player and the
     * gslink flag.
     */
    private final BackendServerCommunicator communicator;
    private final GSAuthEventManager eventManager;
    private final ProxyConfiguration config;
    private final MessageConfiguration messages;
    private final LanguageConfiguration lang;
    private final IProfileService service;
    private final IWebHookService webHookService;
    private final ILogger logger;
    private final BanManager banManager;
    private final Consumer<IPlayer> sendDataToServer;
    private final IGSAuthRequiredCache requiredCache;
    private final IPlayerStorage playerStorage;
    private final PlaceholderService placeholderService;
    private final IOnboardingService onboardingService;

    /**
     * Each argument is stored unchanged, and getInstance passes them on to LoginHandler. The order
     * of parameters here does not match the order LoginHandler takes, so keep the two lists
     * aligned by name when adding one.
     *
     * @param communicator       the communicator
     * @param eventManager       the event manager
     * @param config             the configuration
     * @param service            the profile service
     * @param webHookService     the webhook service
     * @param logger             the logger
     * @param banManager         the ban manager
     * @param sendDataToServer   the callback method to send data to a server
     * @param requiredCache      the cache
     * @param playerStorage      the storage service
     * @param placeholderService the replacement service
     * @param onboardingService  the onboarding service
     */
    public LoginHandlerFactory(BackendServerCommunicator communicator, GSAuthEventManager eventManager, ProxyConfiguration config, MessageConfiguration messages, LanguageConfiguration lang, IProfileService service, IWebHookService webHookService, ILogger logger, BanManager banManager, Consumer<IPlayer> sendDataToServer, IGSAuthRequiredCache requiredCache, IPlayerStorage playerStorage, PlaceholderService placeholderService, IOnboardingService onboardingService) {
        this.communicator = communicator;
        this.eventManager = eventManager;
        this.config = config;
        this.messages = messages;
        this.lang = lang;
        this.service = service;
        this.webHookService = webHookService;
        this.logger = logger;
        this.banManager = banManager;
        this.sendDataToServer = sendDataToServer;
        this.requiredCache = requiredCache;
        this.playerStorage = playerStorage;
        this.placeholderService = placeholderService;
        this.onboardingService = onboardingService;
    }

    @Override
    public LoginHandler getInstance(final IPlayer player, final boolean gslink) {
        // Every call builds a new LoginHandler; nothing is cached per player. The map display is
        // looked up from the communicator on each call, and gslink is passed through untouched.
        return new LoginHandler(player, config, messages, lang, logger, service, playerStorage, webHookService, banManager, eventManager, ProxyMapDisplay.getInstance(communicator), sendDataToServer, requiredCache, placeholderService, onboardingService, gslink);
    }

}
