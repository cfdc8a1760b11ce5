/*
 * Boots the authentication plugin on a BungeeCord proxy and adapts proxy objects to the
 * platform-neutral core. onEnable loads config, messages and the chosen language file, then the
 * key files. When an API key and server id are present it builds the core, the backend control
 * channel, the login handler factory, repeating tasks, listeners and commands. Otherwise it only
 * creates the core and API and logs an error. Later calls toggle checks on the listeners and
 * backend servers, and wrap players or the console for the core.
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
import com.garnotia.minecraft.auth.common.api.Category;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.configuration.KeyManager;
import com.garnotia.minecraft.auth.common.configuration.MessageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.ProxyConfiguration;
import com.garnotia.minecraft.auth.common.configuration.ProxyLanguageConfiguration;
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
import com.garnotia.minecraft.auth.common.util.Util;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.kyori.adventure.platform.bungeecord.BungeeAudiences;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

/**
 * Every field is filled only by onEnable. The listener, communicator and command fields stay null
 * unless the keyed branch completes, which is why the check toggles test each one with
 * Optional.ofNullable.
 */
@SuppressWarnings("CodeBlock2Expr")
public class GSAuthBungeecord extends Plugin implements IPlugin {

    private ProxyServer server;
    private File dataFolder;
    /**
     * Created first in onEnable, handed to each BungeecordPlayer for sending Adventure messages,
     * and closed in onDisable.
     */
    private BungeeAudiences adventure;

    private ILogger ilogger;
    private IServer iserver;
    private EventFactory eventFactory;
    /**
     * Set only in the keyed branch after the core exists; until then proxyLHFactory would hand out
     * a null reference.
     */
    private ILoginHandlerFactory loginHandlerFactory;
    /**
     * Null when keys are missing and createProxy returns empty, or when keyed initialisation
     * fails.
     */
    private GSAuthPlugin core;
    private ProxyConfiguration config;
    private MessageConfiguration messages;
    private ProxyLanguageConfiguration lang;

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
        adventure = BungeeAudiences.create(this);

        // Runs before the language file for the configured language is opened below.
        Util.extractLanguageFiles(getDataFolder());

        server = getProxy();
        dataFolder = getDataFolder();

        ilogger = new BungeecordLogger(super.getLogger());
        iserver = new BungeecordServer(server, this);

        // Config is loaded first because the language name and the verbose flag both come from it.
        this.config = new ProxyConfiguration(new File(dataFolder, "config.yml"), ilogger);
        this.config.loadConfig();
        this.messages = new MessageConfiguration(new File(dataFolder, "messages.yml"), ilogger);
        this.messages.loadConfig();
        // Makes sure the lang directory exists; the result is ignored, so an existing directory is
        // fine.
        new File(dataFolder, "lang").mkdirs();
        // The path is built from the configured language, for example a language of "en" reads
        // lang/en.yml.
        this.lang = new ProxyLanguageConfiguration(new File(dataFolder, "lang/" + this.config.getLanguage() + ".yml"), this.ilogger);
        this.lang.loadConfig();
        // Category display values come from the language file, so this must follow
        // lang.loadConfig().
        Category.loadLocalizedValues(this.lang, this.ilogger);
        // Log calls made before this line use the logger's previous verbosity setting.
        this.ilogger.setVerbose(this.config.getVerboseLogging());

        eventFactory = new BungeecordEventFactory(server);
        // The lambda reads the loginHandlerFactory field at call time, not now, so the core can be
        // given a factory before the real one is built further down.
        ILoginHandlerFactory proxyLHFactory = (player, gslink) -> {
            return loginHandlerFactory.getInstance(player, gslink);
        };
        this.placeholderService = new BasePlaceholderService();
        this.onboardingService = new BaseOnboardingService();

        KeyManager keyManager = new KeyManager(new File(this.dataFolder, "keys.secret"), new File(this.dataFolder, "keys.key"), new File(this.dataFolder, "keyinput.txt"), this.ilogger, this.lang);
        // Runs before load so that whatever it writes from the input file is seen by the load that
        // follows.
        keyManager.encryptFromInputFile();
        keyManager.load();

        // Both a null key and the placeholder text are rejected, the latter in any letter case, so
        // "your_api_key_here" fails too. A null server id also sends control to the local-only
        // branch.
        if (keyManager.getApiKey() != null && !keyManager.getApiKey().equalsIgnoreCase("YOUR_API_KEY_HERE") && keyManager.getServerId() != null) {
            Optional<GSAuthPlugin> proxy = GSAuthPlugin.createProxy(this.iserver, this, this.config, this.messages, this.lang, this.ilogger, this.dataFolder, this.eventFactory, proxyLHFactory, this.onboardingService, this.placeholderService);
            // On failure the API still gets an object but with a null core, and the early return
            // leaves every listener null, so the check toggles do nothing and onDisable skips core
            // shutdown.
            if (proxy.isEmpty()) {
                this.ilogger.info(this.lang.getLogPluginInitFailed());
                this.core = null;
                this.api = new GSAuthApi(null, this.iserver);
                return;
            }
            this.core = proxy.get();
            this.api = new GSAuthApi(this.core, this.iserver);
            // Called only after api is assigned, so the API object exists whatever this validation
            // does.
            this.core.validateAPI();

            //CONTROL CHANNEL
            // The channel is registered before the communicator that talks to backend servers over it
            // is created.
            server.registerChannel(BungeecordBackendServerCommunicator.IDENTIFIER);
            this.backendCommunicator = new BungeecordBackendServerCommunicator(server, ilogger, lang);

            // The callback passed in sends each player's auth status to the backend servers through
            // Executables.
            // This must be assigned before the listeners and commands that receive it are built, and
            // before anything calls proxyLHFactory.
            this.loginHandlerFactory = new LoginHandlerFactory(this.backendCommunicator, this.core.getEventManager(), this.config, this.messages, this.lang, this.core.getProfileService(), this.core.getWebhookService(), this.ilogger, this.core.getBanManager(), player -> Executables.sendDataToServer(this.core, this.backendCommunicator, player), this.core.getRequiredCache(), this.core.getPlayerStorage(), this.placeholderService, this.onboardingService);

            // Every 30 seconds, after a first 30-second delay, builds the set of online players'
            // identities and lets the profile service evict retained entries against it. A player
            // whose socket address is not an InetSocketAddress gets a null address.
            server.getScheduler().schedule(this, () -> {
                Set<UserIdentity> s = server.getPlayers().stream().map(e -> JavaUserIdentity.of(e.getUniqueId(), e.getName(), getHostAddress(e.getSocketAddress()).orElse(null))).collect(Collectors.toSet());
                this.core.getProfileService().evictRetention(s);
            }, 30, 30, TimeUnit.SECONDS);

            // This listener is registered both with BungeeCord for proxy events and with the core
            // event manager for core events.
            this.authRequiredGroupListener = new GSAuthRequiredGroupListener(this.iserver, this, this.core.getProfileService(), this.core.getPermissionAdapterManager().getAdapter(), core.getRequiredCache(), this.backendCommunicator);
            server.getPluginManager().registerListener(this, this.authRequiredGroupListener);
            this.core.getEventManager().addListener(this.authRequiredGroupListener);

            //Required group bypass
            this.authRequiredBypassListener = new GSAuthRequiredBypassListener(this, this.config, this.core.getProfileService(), this.core.getRequiredCache(), this.lang);
            server.getPluginManager().registerListener(this, this.authRequiredBypassListener);

            // Like the required-group listener, it receives both proxy events and core events.
            this.notAuthedListener = new GSAuthNotAuthedListener(this.iserver, this, this.core.getProfileService(), this.core.getPermissionAdapterManager().getAdapter());
            server.getPluginManager().registerListener(this, this.notAuthedListener);
            this.core.getEventManager().addListener(this.notAuthedListener);

            this.muteListener = new GSAuthMuteListener(this.core.getPlayerStorage(), this.core.getMuteManager(), this, this.config);
            server.getPluginManager().registerListener(this, this.muteListener);

            this.authListener = new GSAuthListener(this.iserver, this, this.core, this.config, this.messages, this.lang, this.backendCommunicator, this.core.getProfileService(), this.core.getPlayerStorage(), this.ilogger, this.core.getBanManager(), this.eventFactory, this.loginHandlerFactory, this.placeholderService, this.onboardingService);
            server.getPluginManager().registerListener(this, this.authListener);
            // The reminder interval from messages.yml is used both as the first delay and as the
            // repeat period, in seconds.
            server.getScheduler().schedule(this, this.authListener::remindPlayersToVerify, this.messages.getReminderMessageTimerDelay(), this.messages.getReminderMessageTimerDelay(), TimeUnit.SECONDS);

            // This listener is registered only with the core event manager, not with BungeeCord.
            this.core.getEventManager().addListener(new GSAuthAuthedListener(this.iserver, this.eventFactory));

            this.commandRegistry = new BungeecordCommandRegistry(this.core, server, this, this.api, this.loginHandlerFactory);
            this.commandRegistry.registerCommands();

            // Warns when commands are blocked for unauthenticated players but their group still
            // holds the server-switch permission, so the warning names that permission.
            if (!this.config.isGsRequiredAllowCommands() && this.core.getPermissionAdapterManager().getAdapter().hasNotAuthedGroupPermission("bungeecord.command.server")) {
                this.ilogger.warn(this.lang.getLogPermissionServerNotBlocked().replace("{permission}", "bungeecord.command.server"));
            }
        } else {
            // Without valid keys the core may still be created so the API has one, but checks
            // never get wired up.
            //Local data only.
            this.core = GSAuthPlugin.createProxy(this.iserver, this, this.config, this.messages, this.lang, this.ilogger, this.dataFolder, this.eventFactory, proxyLHFactory, this.onboardingService, this.placeholderService).orElse(null);
            // The API is created even when core is null, so getApi never returns null after
            // onEnable.
            this.api = new GSAuthApi(this.core, this.iserver);
            this.ilogger.error(this.lang.getLogMissingApiKeyOrGuildId());
        }
    }

    @Override
    public void onDisable() {
        // Uses lang, which onEnable always loads before either branch runs.
        this.ilogger.info(this.lang.getLogPluginShutdown());
        // Core can be null when initialisation failed or keys were missing.
        if (core != null)
            core.shutdown();
        this.adventure.close();
    }

    public Optional<String> getHostAddress(SocketAddress socketAddress) {
        String result = null;
        if (socketAddress instanceof InetSocketAddress) {
            InetAddress inetAddress = ((InetSocketAddress) socketAddress).getAddress();
            result = inetAddress.getHostAddress();
        }
        return Optional.ofNullable(result);
    }

    /**
     * Each listener is checked for null because only the keyed branch creates them; with no
     * listeners the call changes nothing.
     */
    @Override
    public void disableChecks() {
        Optional.ofNullable(authRequiredGroupListener).ifPresent(GSAuthRequiredGroupServerListener::disableChecks);
        Optional.ofNullable(authRequiredBypassListener).ifPresent(GSAuthRequiredBypassProxyListener::disableChecks);
        Optional.ofNullable(notAuthedListener).ifPresent(GSAuthNotAuthedListener::disableChecks);
        Optional.ofNullable(authListener).ifPresent(GSAuthListenerStandalone::disableChecks);

        // Sends true so backend servers learn checks are disabled; no message goes out when no
        // communicator was built.
        Optional.ofNullable(backendCommunicator).ifPresent(e -> {
            e.sendDisabled(true);
        });
    }

    /**
     * Mirror of disableChecks: the same listeners, each null-checked, and the backend is sent
     * false.
     */
    @Override
    public void enableChecks() {
        Optional.ofNullable(authRequiredGroupListener).ifPresent(GSAuthRequiredGroupServerListener::enableChecks);
        Optional.ofNullable(authRequiredBypassListener).ifPresent(GSAuthRequiredBypassProxyListener::enableChecks);
        Optional.ofNullable(notAuthedListener).ifPresent(GSAuthNotAuthedListener::enableChecks);
        Optional.ofNullable(authListener).ifPresent(GSAuthListenerStandalone::enableChecks);

        Optional.ofNullable(backendCommunicator).ifPresent(e -> {
            e.sendDisabled(false);
        });
    }

    /**
     * Only a ProxiedPlayer is accepted; each call builds a new BungeecordPlayer, sharing the
     * core's ephemeral reference manager and the auth listener.
     */
    @Override
    public <T> IPlayer wrapPlayer(T player) {
        if (player instanceof ProxiedPlayer proxiedPlayer) {
            return new BungeecordPlayer(this.server, this, this.config, this.core.getEphemeralUserReferenceManager(), this.authListener, this.adventure, proxiedPlayer);
        }
        throw new IllegalArgumentException(player + " is not a " + ProxiedPlayer.class.getName());
    }

    /**
     * The console is matched by reference and mapped to the server wrapper's console, while
     * players go through wrapPlayer; any other sender throws.
     */
    @Override
    public <T> ISender wrap(T sender) {
        if (sender == server.getConsole()) {
            return this.iserver.getConsole();
        } else if (sender instanceof ProxiedPlayer) {
            return wrapPlayer((ProxiedPlayer) sender);
        }
        throw new IllegalStateException("CommandSource " + sender + " is neither a player nor console!");
    }

    @Override
    public PlaceholderService getPlaceholderService() {
        return this.placeholderService;
    }

    /**
     * Every path through onEnable assigns this, in the failure cases with a null core inside.
     */
    public GSAuthApi getApi() {
        return this.api;
    }
}
