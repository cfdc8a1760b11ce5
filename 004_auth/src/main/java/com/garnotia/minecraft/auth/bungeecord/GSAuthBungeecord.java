/*
 * Runs the authentication plugin on a BungeeCord proxy by loading configuration and keys in
 * onEnable, building the shared GSAuthPlugin core, and then hanging listeners, timers, the backend
 * channel and commands off that core. When the API key is null or still the placeholder text, or
 * the server id is null, it creates a local-data-only core and API and returns early, so no
 * listeners, channel or commands are set up. The enable/disable-check methods skip any listener
 * that was never created. wrap and wrapPlayer turn BungeeCord senders into the common sender
 * abstractions, using the core and authListener that onEnable filled in.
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
        // Created before anything can return early, because onDisable closes adventure
        // unconditionally.
        adventure = BungeeAudiences.create(this);
        server = getProxy();
        dataFolder = getDataFolder();
        ilogger = new BungeecordLogger(super.getLogger());
        iserver = new BungeecordServer(server, this);
        config = new ProxyConfiguration(new File(dataFolder, "config.yml"), ilogger);
        // Must run before the getters below, since setVerbose and every later config read use the
        // values loaded here.
        config.loadConfig();
        ilogger.setVerbose(config.getVerboseLogging());
        eventFactory = new BungeecordEventFactory(server);
        // The lambda reads the loginHandlerFactory field when it is called, not now; the field
        // stays null until the full setup assigns it further down, so a call before that point
        // would throw a NullPointerException.
        ILoginHandlerFactory proxyLHFactory = (player, gslink) -> loginHandlerFactory.getInstance(player, gslink);

        placeholderService = new BasePlaceholderService();
        onboardingService = new BaseOnboardingService();

        KeyManager keyManager = new KeyManager(new File(dataFolder, "keys.secret"), new File(dataFolder, "keys.key"), new File(dataFolder, "keyinput.txt"), ilogger);
        // Runs before load so that load sees whatever the input-file step has written to the key
        // files.
        keyManager.encryptFromInputFile();
        keyManager.load();

        // The placeholder check ignores case, so a key left as any casing of the sample text also
        // counts as missing.
        if(keyManager.getApiKey() == null || keyManager.getApiKey().equalsIgnoreCase("YOUR_API_KEY_HERE") || keyManager.getServerId() == null) {
            //Local data only.
            core = GSAuthPlugin.createProxy(iserver, this, config, ilogger, dataFolder, eventFactory, proxyLHFactory, onboardingService).orElse(null);
            // In this local-only path core can be null when createProxy returns empty, and the API
            // is built around it either way.
            api = new GSAuthApi(core, iserver);
            ilogger.info("GSAuth Plugin is installed and using local data but NOT active with the service! Please put your API Key AND Guild ID in keyinput.txt and restart the server.");
            return;
        }

        Optional<GSAuthPlugin> proxy = GSAuthPlugin.createProxy(iserver, this, config, ilogger, dataFolder, eventFactory, proxyLHFactory, onboardingService);
        // An empty Optional means core creation failed; the plugin stays loaded with a null core
        // and an API without one, and the listener fields stay null.
        if(!proxy.isPresent()) {
            ilogger.info("Failed to initialize Plugin! Look for problems above.");
            core = null;
            api = new GSAuthApi(null, iserver);
            return;
        }
        core = proxy.get();
        api = new GSAuthApi(core, iserver);

        // Runs only on the keyed path, after core and api are set.
        core.validateAPI();

        // The channel is registered before the communicator that sends on it is created.
        server.registerChannel(BungeecordBackendServerCommunicator.IDENTIFIER);
        backendCommunicator = new BungeecordBackendServerCommunicator(server, ilogger);

        // Assigned here so proxyLHFactory, the listeners and the command registry all share this
        // one instance; the callback sends a player's data to the backend through the
        // communicator.
        loginHandlerFactory = new LoginHandlerFactory(backendCommunicator, core.getEventManager(), config, core.getProfileService(), core.getWebhookService(), ilogger, core.getBanManager(), player -> Executables.sendDataToServer(core, backendCommunicator,player), core.getRequiredCache(), core.getPlayerStorage(), placeholderService, onboardingService);

        // Every 30 seconds, after a first 30-second delay, the online players are collected as
        // identities and passed to evictRetention; collecting into a Set collapses duplicate
        // identities.
        server.getScheduler().schedule(this, () -> {
            Set<UserIdentity> s = server.getPlayers().stream().map(e -> JavaUserIdentity.of(e.getUniqueId(), e.getName())).collect(Collectors.toSet());
            core.getProfileService().evictRetention(s);
        }, 30L, 30L, TimeUnit.SECONDS);

        // This listener and notAuthedListener are registered both with BungeeCord for proxy events
        // and with the core event manager for plugin events.
        authRequiredGroupListener = new GSAuthRequiredGroupListener(iserver, this, core.getProfileService(), core.getPermissionAdapterManager().getAdapter(), core.getRequiredCache(), backendCommunicator);
        server.getPluginManager().registerListener(this, authRequiredGroupListener);
        core.getEventManager().addListener(authRequiredGroupListener);


        authRequiredBypassListener = new GSAuthRequiredBypassListener(this, config, core.getProfileService(), core.getRequiredCache());
        server.getPluginManager().registerListener(this, authRequiredBypassListener);

        notAuthedListener = new GSAuthNotAuthedListener(iserver, core.getProfileService(), core.getPermissionAdapterManager().getAdapter());
        server.getPluginManager().registerListener(this, notAuthedListener);
        core.getEventManager().addListener(notAuthedListener);

        muteListener = new GSAuthMuteListener(core.getPlayerStorage(), core.getMuteManager());
        server.getPluginManager().registerListener(this, muteListener);

        authListener = new GSAuthListener(iserver, this, core, config, backendCommunicator, core.getProfileService(), ilogger, core.getBanManager(), eventFactory, loginHandlerFactory, placeholderService, onboardingService);
        server.getPluginManager().registerListener(this, authListener);
        // The configured delay, in seconds, is both the first delay and the repeat period; for
        // example, 60 gives reminders at 60, 120, 180 seconds and so on.
        server.getScheduler().schedule(this, authListener::remindPlayersToVerify, config.getReminderMessageTimerDelay(), config.getReminderMessageTimerDelay(), TimeUnit.SECONDS);
        // Unauthenticated players are rechecked every 5 minutes, with the first run 5 minutes
        // after enable.
        server.getScheduler().schedule(this, authListener::recheckUnauthedPlayers, 5, 5, TimeUnit.MINUTES);
        core.getEventManager().addListener(new GSAuthAuthedListener(iserver, eventFactory));

        // Registered last, because the registry takes loginHandlerFactory, which has to be
        // assigned by now.
        commandRegistry = new BungeecordCommandRegistry(core, server, this, api, loginHandlerFactory);
        commandRegistry.registerCommands();
    }

    @Override
    public void onDisable() {
        ilogger.info("Shutting down...");
        // core is null after a failed or keyless start, so shutdown is only called when it exists.
        if(core != null) core.shutdown();
        adventure.close();
    }

    public IPlayer wrapPlayer(ProxiedPlayer player) {
        return new BungeecordPlayer(server, this, core.getEphemeralUserReferenceManager(), authListener, adventure, player);
    }

    /**
     * The console is matched by reference against the proxy's console sender; any other sender
     * that is not a ProxiedPlayer throws.
     */
    public ISender wrap(CommandSender sender) {
        if(sender == server.getConsole()) return iserver.getConsole();
        else if(sender instanceof ProxiedPlayer) return wrapPlayer((ProxiedPlayer) sender);
        throw new IllegalStateException("CommandSource " + sender + " is neither a player nor console!");
    }

    @Override
    public void disableChecks() {
        // Each listener may be null after a local-only or failed start, so Optional.ofNullable
        // turns these calls into no-ops in that case.
        Optional.ofNullable(authRequiredGroupListener).ifPresent(GSAuthRequiredGroupServerListener::disableChecks);
        Optional.ofNullable(authRequiredBypassListener).ifPresent(GSAuthRequiredBypassProxyListener::disableChecks);
        Optional.ofNullable(notAuthedListener).ifPresent(com.garnotia.minecraft.auth.common.listener.GSAuthNotAuthedListener::disableChecks);
        Optional.ofNullable(authListener).ifPresent(GSAuthListenerStandalone::disableChecks);

        // Besides pausing local checks, sends a disabled flag of true to the backend servers
        // through the communicator; enableChecks sends false.
        Optional.ofNullable(backendCommunicator).ifPresent(e -> e.sendDisabled(true));
    }

    @Override
    public void enableChecks() {
        Optional.ofNullable(authRequiredGroupListener).ifPresent(GSAuthRequiredGroupServerListener::enableChecks);
        Optional.ofNullable(authRequiredBypassListener).ifPresent(GSAuthRequiredBypassProxyListener::enableChecks);
        Optional.ofNullable(notAuthedListener).ifPresent(com.garnotia.minecraft.auth.common.listener.GSAuthNotAuthedListener::enableChecks);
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
