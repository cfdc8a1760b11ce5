/*
 * Bootstraps the authentication plugin on a BungeeCord proxy. onEnable loads the configuration,
 * messages and keys, builds the shared core, then wires listeners, timers, the backend messaging
 * channel and commands around it. When the keys are absent or still the placeholder, or the core
 * fails to build, it returns early and leaves the listener, communicator and handler fields null.
 * The other methods (wrapping senders, toggling checks, exposing the API) read these fields and
 * must tolerate that partial state.
 */
package com.garnotia.minecraft.auth.bungeecord;

import com.garnotia.minecraft.auth.bungeecord.abstraction.BungeecordLogger;
import com.garnotia.minecraft.auth.bungeecord.abstraction.BungeecordPlayer;
import com.garnotia.minecraft.auth.bungeecord.abstraction.BungeecordServer;
import com.garnotia.minecraft.auth.bungeecord.command.BungeecordCommandRegistry;
import com.garnotia.minecraft.auth.bungeecord.event.BungeecordEventFactory;
import com.garnotia.minecraft.auth.bungeecord.handler.LoginHandlerFactory;
import com.garnotia.minecraft.auth.bungeecord.listener.GSAuthListener;
import com.garnotia.minecraft.auth.bungeecord.listener.GSAuthMuteListener;
import com.garnotia.minecraft.auth.bungeecord.listener.GSAuthNotAuthedListener;
import com.garnotia.minecraft.auth.bungeecord.listener.GSAuthRequiredBypassListener;
import com.garnotia.minecraft.auth.bungeecord.listener.GSAuthRequiredGroupListener;
import com.garnotia.minecraft.auth.bungeecord.platform.BungeecordBackendServerCommunicator;
import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.IPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.configuration.KeyManager;
import com.garnotia.minecraft.auth.common.configuration.MessageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.ProxyConfiguration;
import com.garnotia.minecraft.auth.common.event.EventFactory;
import com.garnotia.minecraft.auth.common.handler.ILoginHandlerFactory;
import com.garnotia.minecraft.auth.common.listener.GSAuthAuthedListener;
import com.garnotia.minecraft.auth.common.listener.GSAuthListenerStandalone;
import com.garnotia.minecraft.auth.common.listener.GSAuthRequiredBypassProxyListener;
import com.garnotia.minecraft.auth.common.listener.GSAuthRequiredGroupServerListener;
import com.garnotia.minecraft.auth.common.onboarding.BaseOnboardingService;
import com.garnotia.minecraft.auth.common.onboarding.IOnboardingService;
import com.garnotia.minecraft.auth.common.placeholder.BasePlaceholderService;
import com.garnotia.minecraft.auth.common.placeholder.PlaceholderService;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;

import java.io.File;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.kyori.adventure.platform.bungeecord.BungeeAudiences;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

/**
 * The proxy plugin entry point, which also acts as the platform-neutral IPlugin handed to the
 * core. Most fields are assigned once in onEnable and stay null when enabling stops early.
 */
public class GSAuthBungeecord extends Plugin implements IPlugin {
    private ProxyServer server;
    private File dataFolder;
    private BungeeAudiences adventure;
    private ILogger ilogger;
    private IServer iserver;
    private EventFactory eventFactory;
    private ILoginHandlerFactory loginHandlerFactory;

    private GSAuthPlugin core;
    private ProxyConfiguration config;
    private MessageConfiguration messages;
    private GSAuthRequiredGroupListener authRequiredGroupListener;
    private GSAuthRequiredBypassListener authRequiredBypassListener;
    private GSAuthNotAuthedListener notAuthedListener;
    private GSAuthMuteListener muteListener;
    private GSAuthListener authListener;
    private BungeecordCommandRegistry commandRegistry;
    private BungeecordBackendServerCommunicator backendCommunicator;
    private GSAuthApi api;

    private PlaceholderService placeholderService;
    private IOnboardingService onboardingService;


    @Override
    public void onEnable() {
        // The Adventure audience bridge is created first so that onDisable can always close it,
        // even when a later step returns early.
        this.adventure = BungeeAudiences.create(this);
        this.server = getProxy();
        this.dataFolder = getDataFolder();
        this.ilogger = new BungeecordLogger(super.getLogger());
        this.iserver = new BungeecordServer(server, this);

        this.config = new ProxyConfiguration(new File(dataFolder, "config.yml"), ilogger);
        this.config.loadConfig();
        this.messages = new MessageConfiguration(new File(dataFolder, "messages.yml"), ilogger);
        this.messages.loadConfig();

        // This must follow loadConfig, because the verbose flag comes from the loaded file.
        this.ilogger.setVerbose(config.getVerboseLogging());

        this.eventFactory = new BungeecordEventFactory(server);

        // The lambda reads the loginHandlerFactory field each time it is called rather than
        // capturing it now. It only delegates successfully once that field is assigned further
        // down, after the core and backend communicator exist.
        ILoginHandlerFactory proxyLHFactory = (player, gslink) -> loginHandlerFactory.getInstance(player, gslink);
        this.placeholderService = new BasePlaceholderService();
        this.onboardingService = new BaseOnboardingService();

        final KeyManager keyManager = new KeyManager(new File(dataFolder, "keys.secret"), new File(dataFolder, "keys.key"), new File(dataFolder, "keyinput.txt"), ilogger);
        // This is called before load, so load sees whatever state the input-file step leaves
        // behind.
        keyManager.encryptFromInputFile();
        keyManager.load();
        // A missing API key, the untouched placeholder text (compared case-insensitively) or a
        // missing server id all count as not configured. The core is still built so local data and
        // the API object are available, but no listeners, timers, channel or commands are set up.
        if (keyManager.getApiKey() == null || keyManager.getApiKey().equalsIgnoreCase("YOUR_API_KEY_HERE") || keyManager.getServerId() == null) {
            this.core = GSAuthPlugin.createProxy(iserver, this, config, messages, ilogger, dataFolder, eventFactory, proxyLHFactory, onboardingService)
                    .orElse(null);
            this.api = new GSAuthApi(core, iserver);
            ilogger.info("GSAuth Plugin is installed and using local data but NOT active with the service! Please put your API Key AND Guild ID in keyinput.txt and restart the server.");
            return;
        }

        Optional<GSAuthPlugin> proxy =
            GSAuthPlugin.createProxy(iserver, this, config, messages, ilogger, dataFolder, eventFactory, proxyLHFactory, onboardingService);

        // If the core cannot be built, the API is still created with a null core, so getApi never
        // returns null after onEnable.
        if (!proxy.isPresent()) {
            ilogger.info("Failed to initialize Plugin! Look for problems above.");
            this.core = null;
            this.api = new GSAuthApi(null, iserver);

            return;
        }

        this.core = proxy.get();
        this.api = new GSAuthApi(core, iserver);
        core.validateAPI();

        // The messaging channel is registered before the communicator that uses it is created.
        server.registerChannel(BungeecordBackendServerCommunicator.IDENTIFIER);
        this.backendCommunicator = new BungeecordBackendServerCommunicator(server, ilogger);
        // The handler factory receives a callback that pushes a player's current auth status to
        // their backend server through Executables.sendDataToServer.
        this.loginHandlerFactory = new LoginHandlerFactory(backendCommunicator, core.getEventManager(), config, messages,
            core.getProfileService(), core.getWebhookService(), ilogger, core.getBanManager(),
            (player) -> Executables.sendDataToServer(core, backendCommunicator, player), core.getRequiredCache(), core.getPlayerStorage(), placeholderService, onboardingService);

        // Every 30 seconds, starting 30 seconds after enable, this snapshots the online players as
        // identities and passes the set to the profile service's retention eviction.
        server.getScheduler().schedule(this, () -> {
            Set<UserIdentity> s = server.getPlayers().stream().map(e -> (UserIdentity)JavaUserIdentity.of(e.getUniqueId(), e.getName())).collect(Collectors.toSet());
            core.getProfileService().evictRetention(s);
        }, 30L, 30L, TimeUnit.SECONDS);

        this.authRequiredGroupListener = new GSAuthRequiredGroupListener(
            iserver,
            this,
            core.getProfileService(),
            core.getPermissionAdapterManager().getAdapter(),
            core.getRequiredCache(),
            backendCommunicator
        );
        // This listener is registered twice: with the proxy for platform events and with the
        // core's event manager for the plugin's own events. The not-authed listener below follows
        // the same pattern.
        server.getPluginManager().registerListener(this, this.authRequiredGroupListener);
        core.getEventManager().addListener(this.authRequiredGroupListener);

        this.authRequiredBypassListener = new GSAuthRequiredBypassListener(this, config, core.getProfileService(), core.getRequiredCache());
        server.getPluginManager().registerListener(this, this.authRequiredBypassListener);

        this.notAuthedListener = new GSAuthNotAuthedListener(iserver, core.getProfileService(), core.getPermissionAdapterManager().getAdapter());
        server.getPluginManager().registerListener(this, this.notAuthedListener);
        core.getEventManager().addListener(this.notAuthedListener);

        this.muteListener = new GSAuthMuteListener(core.getPlayerStorage(), core.getMuteManager());
        server.getPluginManager().registerListener(this, this.muteListener);

        this.authListener = new GSAuthListener(iserver, this, core, config, messages, backendCommunicator, core.getProfileService(), ilogger, core.getBanManager(), this.eventFactory, this.loginHandlerFactory, placeholderService, onboardingService);
        server.getPluginManager().registerListener(this, this.authListener);
        // The reminder uses the configured message delay, in seconds, both as the first delay and
        // as the repeat period.
        server.getScheduler().schedule(this, authListener::remindPlayersToVerify, messages.getReminderMessageTimerDelay(),
            messages.getReminderMessageTimerDelay(), TimeUnit.SECONDS);

        // Every 5 minutes, recheck players that are not authenticated
        server.getScheduler().schedule(this, authListener::recheckUnauthedPlayers, 5, 5, TimeUnit.MINUTES);

        core.getEventManager().addListener(new GSAuthAuthedListener(iserver, eventFactory));

        // Commands are registered last, once the API and the login handler factory they receive
        // are assigned.
        this.commandRegistry = new BungeecordCommandRegistry(core, server, this, this.api, this.loginHandlerFactory);
        commandRegistry.registerCommands();

    }
    
    /**
     * The core may be null if it was never built, so only the audience bridge is closed
     * unconditionally.
     */
    @Override
    public void onDisable() {
        ilogger.info("Shutting down...");
        if (core != null) {
            core.shutdown();
        }
        this.adventure.close();
    }

    /**
     * A new wrapper is built on every call. It depends on core and authListener, so it needs the
     * full enable path to have run.
     */
    public IPlayer wrapPlayer(ProxiedPlayer player) {
        return new BungeecordPlayer(this.server, this, core.getEphemeralUserReferenceManager(), authListener, adventure, player);
    }

    /**
     * The console is recognized by identity comparison with the proxy's console object. Any sender
     * that is neither the console nor a ProxiedPlayer causes an exception.
     */
    public ISender wrap(CommandSender sender) {
        if (sender == server.getConsole()) {
            return iserver.getConsole();
        }

        if (sender instanceof ProxiedPlayer) {
            return wrapPlayer((ProxiedPlayer) sender);
        }

        throw new IllegalStateException("CommandSource " + sender + " is neither a player nor console!");
    }

    /**
     * Each component is wrapped in Optional because it stays null when onEnable returned early.
     * Backend servers are also told, with true, that checks are off.
     */
    @Override
    public void disableChecks() {
        Optional.ofNullable(authRequiredGroupListener).ifPresent(GSAuthRequiredGroupServerListener::disableChecks);
        Optional.ofNullable(authRequiredBypassListener).ifPresent(GSAuthRequiredBypassProxyListener::disableChecks);
        Optional.ofNullable(notAuthedListener).ifPresent(GSAuthNotAuthedListener::disableChecks);
        Optional.ofNullable(authListener).ifPresent(GSAuthListenerStandalone::disableChecks);
        Optional.ofNullable(backendCommunicator).ifPresent(e -> e.sendDisabled(true));
    }

    /**
     * This mirrors disableChecks, re-enabling each component that exists and sending false to the
     * backends.
     */
    @Override
    public void enableChecks() {
        Optional.ofNullable(authRequiredGroupListener).ifPresent(GSAuthRequiredGroupServerListener::enableChecks);
        Optional.ofNullable(authRequiredBypassListener).ifPresent(GSAuthRequiredBypassProxyListener::enableChecks);
        Optional.ofNullable(notAuthedListener).ifPresent(GSAuthNotAuthedListener::enableChecks);
        Optional.ofNullable(authListener).ifPresent(GSAuthListenerStandalone::enableChecks);
        Optional.ofNullable(backendCommunicator).ifPresent(e -> e.sendDisabled(false));
    }

    @Override
    public PlaceholderService getPlaceholderService() {
        return placeholderService;
    }

    public GSAuthApi getApi() {
        return api;
    }
}
