/*
 * Builds one LoginHandler per login from services that are injected once into this factory and
 * shared by every handler it creates. Each call to getInstance passes the same configuration,
 * storage, ban, webhook, event, placeholder and onboarding objects, and adds the player and the
 * gslink flag for that login. Only the map display is obtained on each call, from the stored
 * backend communicator.
 */
package com.garnotia.minecraft.auth.velocity.handler;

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

public class LoginHandlerFactory implements ILoginHandlerFactory {

    private final BackendServerCommunicator communicator;
    private final GSAuthEventManager eventManager;
    private final ProxyConfiguration config;
    private final IProfileService service;
    private final IWebHookService webHookService;
    private final ILogger logger;
    private final BanManager banManager;
    /**
     * Callback that each created handler gets for pushing a player's data to the backend server;
     * this factory stores it and passes it along without calling it.
     */
    private final Consumer<IPlayer> sendDataToServer;
    private final IGSAuthRequiredCache requiredCache;
    private final IPlayerStorage playerStorage;
    private final PlaceholderService placeholderService;
    private final IOnboardingService onboardingService;

    /**
     * Stores each dependency as given, with no null checks, so a null argument only shows up later
     * inside the LoginHandler that receives it.
     */
    public LoginHandlerFactory(
            BackendServerCommunicator communicator,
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
            IOnboardingService onboardingService
    ) {
        this.communicator = communicator;
        this.eventManager = eventManager;
        this.config = config;
        this.service = service;
        this.webHookService = webHookService;
        this.logger = logger;
        this.banManager = banManager;
        this.sendDataToServer = sendDataToServer;
        this.requiredCache = requiredCache;
        this.placeholderService = placeholderService;
        this.playerStorage = playerStorage;
        this.onboardingService = onboardingService;
    }

    /**
     * Called once per login attempt; gslink is handed through unchanged as the handler's last
     * constructor argument.
     */
    @Override
    public LoginHandler getInstance(IPlayer player, boolean gslink) {
        // The arguments follow LoginHandler's constructor order, not the field order here
        // (playerStorage comes right after service), so a change to that constructor needs a
        // matching change in this list.
        return new LoginHandler(
                player,
                config,
                logger,
                service,
                playerStorage,
                webHookService,
                banManager,
                eventManager,
                ProxyMapDisplay.getInstance(communicator),
                sendDataToServer,
                requiredCache,
                placeholderService,
                onboardingService,
                gslink
        );
    }
}
