/*
 * Creates one LoginHandler per player login for the proxy. The constructor fixes a set of shared
 * collaborators, and every getInstance call hands those same instances to a new handler together
 * with the per-call player and gslink flag. No state is kept per player here, so each handler is
 * independent of the others and of earlier calls.
 */
package com.garnotia.minecraft.auth.bungeecord.handler;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.ban.BanManager;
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
 * Factory class to create login handlers
 */
public class LoginHandlerFactory implements ILoginHandlerFactory {

    /**
     * Not stored on the handler directly; each getInstance call uses it to look up the map
     * display.
     */
    private final BackendServerCommunicator communicator;
    private final GSAuthEventManager eventManager;
    private final ProxyConfiguration config;
    private final IProfileService service;
    private final IWebHookService webHookService;
    private final ILogger logger;
    private final BanManager banManager;
    /**
     * Callback passed through unchanged to every handler; this factory never calls it itself.
     */
    private final Consumer<IPlayer> sendDataToServer;
    private final IGSAuthRequiredCache requiredCache;
    private final IPlayerStorage playerStorage;
    private final PlaceholderService placeholderService;
    private final IOnboardingService onboardingService;

    /**
     * Default constructor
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
    public LoginHandlerFactory(BackendServerCommunicator communicator,
                               GSAuthEventManager eventManager,
                               ProxyConfiguration config,
                               IProfileService service,
                               IWebHookService webHookService,
                               ILogger logger,
                               BanManager banManager,
                               Consumer<IPlayer> sendDataToServer,
                               IGSAuthRequiredCache requiredCache,
                               IPlayerStorage playerStorage,
                               PlaceholderService placeholderService,
                               IOnboardingService onboardingService) {
        // Stores every argument as given, with no null checks, so a null collaborator only fails
        // later when a handler first uses it.
        this.communicator = communicator;
        this.eventManager = eventManager;
        this.config = config;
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

    /**
     * The gslink flag is not stored; it is passed straight to this one handler, so two calls for
     * the same player can build handlers that behave differently.
     */
    @Override
    public LoginHandler getInstance(IPlayer player, boolean gslink) {
        // The argument order matches LoginHandler's constructor, not the field order above. The
        // map display is fetched from the communicator on every call rather than cached, so each
        // handler gets whatever ProxyMapDisplay.getInstance returns at that moment.
        return new LoginHandler(
                player, this.config,
                this.logger,
                this.service,
                this.playerStorage,
                this.webHookService,
                this.banManager,
                this.eventManager,
                ProxyMapDisplay.getInstance(this.communicator),
                this.sendDataToServer,
                this.requiredCache,
                this.placeholderService,
                this.onboardingService,
                gslink
        );
    }
}
