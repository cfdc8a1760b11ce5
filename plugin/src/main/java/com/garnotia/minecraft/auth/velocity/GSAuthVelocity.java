/*
 * Velocity entry point that builds the plugin when the proxy starts and shuts its core down when
 * the proxy stops. Initialization loads config.yml, messages.yml and the language file the config
 * names, then loads the keys. When the keys are missing or the core cannot be created, it stops
 * right after creating the API, so listeners, commands and the backend communicator stay null.
 * Otherwise it registers the backend channel, builds the login handler factory and listeners,
 * schedules two repeating tasks and registers commands. The other methods wrap Velocity players
 * and command sources for the shared code and switch checks on or off across whichever listeners
 * exist.
 */
package com.garnotia.minecraft.auth.velocity;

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
import com.garnotia.minecraft.auth.velocity.abstraction.VelocityLogger;
import com.garnotia.minecraft.auth.velocity.abstraction.VelocityPlayer;
import com.garnotia.minecraft.auth.velocity.abstraction.VelocityServer;
import com.garnotia.minecraft.auth.velocity.command.VelocityCommandRegistry;
import com.garnotia.minecraft.auth.velocity.event.VelocityEventFactory;
import com.garnotia.minecraft.auth.velocity.handler.LoginHandlerFactory;
import com.garnotia.minecraft.auth.velocity.listener.GSAuthListener;
import com.garnotia.minecraft.auth.velocity.listener.GSAuthMuteListener;
import com.garnotia.minecraft.auth.velocity.listener.GSAuthNotAuthedListener;
import com.garnotia.minecraft.auth.velocity.listener.GSAuthRequiredBypassListener;
import com.garnotia.minecraft.auth.velocity.listener.GSAuthRequiredGroupListener;
import com.garnotia.minecraft.auth.velocity.platform.VelocityBackendServerCommunicator;
import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Dependency;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.File;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Velocity reads this metadata to load the plugin; luckperms is a required dependency, while
 * litebans may be absent.
 */
@Plugin(
        id = "gsauth-velocity",
        name = "GSAuth",
        version = "@version@",
        description = "Authenticates players with the GarnoTia service.",
        url = "https://plugin.example",
        authors = "Plugin Developers",
        dependencies = {@Dependency(id = "luckperms"), @Dependency(id = "litebans", optional = true) }

)
public class GSAuthVelocity implements IPlugin {

    // Velocity injects the logger, the ProxyServer and the data directory before
    // onProxyInitialization runs, and that method builds the other fields from them.
    @Inject
    private Logger logger;
    @Inject
    private ProxyServer server;
    @Inject @DataDirectory
    private Path dataFolderPath;
    private File dataFolder;
    private ILogger ilogger;

    //Part of the abstraction layer
    private IServer iserver;
    private EventFactory eventFactory;
    // Assigned only on the full startup path. The proxyLHFactory lambda reads this field when it
    // is called, not when the lambda is created.
    private ILoginHandlerFactory loginHandlerFactory;
    //The Core of this plugin
    private GSAuthPlugin core;
    //Plugin Configs
    private ProxyConfiguration config;
    private MessageConfiguration messages;
    private ProxyLanguageConfiguration lang;

    //Listeners
    private GSAuthRequiredGroupListener authRequiredGroupListener;
    // The listener fields stay null unless startup reaches its end, which is why enableChecks and
    // disableChecks wrap each one in Optional.
    private GSAuthRequiredBypassListener authRequiredBypassListener;
    private GSAuthNotAuthedListener notAuthedListener;
    private GSAuthMuteListener muteListener;
    private GSAuthListener authListener;
    //Commands that are registered differently on each platform
    private VelocityCommandRegistry commandRegistry;
    //Backend Server Communication
    private VelocityBackendServerCommunicator backendCommunicator;
    //The API for other Services to interact with our plugin.
    private GSAuthApi api;
    private PlaceholderService placeholderService;
    private IOnboardingService onboardingService;

    @Subscribe
    public void onProxyInitialization(final ProxyInitializeEvent event) {
        // Init Configuration and Important Objects
        this.dataFolder = new File(dataFolderPath.toAbsolutePath().toString());
        Util.extractLanguageFiles(this.dataFolder);
        this.ilogger = new VelocityLogger(this.logger);
        this.iserver = new VelocityServer(this.server, this);
        // The proxy uses the base placeholder service, not the PlaceholderAPI-backed one.
        this.placeholderService = new BasePlaceholderService();
        this.config = new ProxyConfiguration(new File(dataFolder, "config.yml"), this.ilogger);
        this.config.loadConfig();
        this.messages = new MessageConfiguration(new File(dataFolder, "messages.yml"), this.ilogger);
        this.messages.loadConfig();
        // The language file is chosen by the configured language code, e.g. "en-US" resolves to
        // lang/en-US.yml.
        new File(dataFolder, "lang").mkdirs();
        this.lang = new ProxyLanguageConfiguration(new File(dataFolder, "lang/" + this.config.getLanguage() + ".yml"), this.ilogger);
        this.lang.loadConfig();
        Category.loadLocalizedValues(this.lang, this.ilogger);
        // Verbosity is applied only after config.yml has loaded, so anything the loading steps
        // above log uses the logger's earlier setting.
        this.ilogger.setVerbose(this.config.getVerboseLogging());
        this.eventFactory = new VelocityEventFactory(this.server);
        this.onboardingService = new BaseOnboardingService();

        // Lets createProxy receive a factory before the real one exists; it delegates at call
        // time, so it must not be invoked until loginHandlerFactory is assigned further down.
        final ILoginHandlerFactory proxyLHFactory = (player, gslink) -> loginHandlerFactory.getInstance(player, gslink);

        KeyManager keyManager = new KeyManager(
                new File(dataFolder, "keys.secret"),
                new File(dataFolder, "keys.key"),
                new File(dataFolder, "keyinput.txt"),
                this.ilogger,
                this.lang);
        // Runs before load, so that load reads the key files after this step.
        keyManager.encryptFromInputFile();
        keyManager.load();
        // Keys count as missing when the API key is absent, when it still equals the template text
        // in any letter case, or when there is no server id.
        if (keyManager.getApiKey() == null
                || keyManager.getApiKey().equalsIgnoreCase("YOUR_API_KEY_HERE")
                || keyManager.getServerId() == null) {
            // Without valid keys the core still runs on local data, but no checks are wired up.
            this.core = GSAuthPlugin.createProxy(iserver, this, config, messages, lang, ilogger, dataFolder, eventFactory, proxyLHFactory, onboardingService, placeholderService).orElse(null);
            // core may be null here because of orElse(null), and the API is still created with it.
            this.api = new GSAuthApi(this.core, iserver);
            this.ilogger.error(this.lang.getLogMissingApiKeyOrGuildId());
            // Returning here leaves backendCommunicator, loginHandlerFactory, every listener and
            // commandRegistry null, and no tasks or commands are registered.
            return;
        }

        final Optional<GSAuthPlugin> proxy = GSAuthPlugin.createProxy(iserver, this, config, messages, lang, ilogger, dataFolder, eventFactory, proxyLHFactory, onboardingService, placeholderService);
        if (!proxy.isPresent()) {
            this.ilogger.info(this.lang.getLogPluginInitFailed());
            this.core = null;
            // On this path the API always wraps a null core.
            this.api = new GSAuthApi(this.core, iserver);
            return;
        }
        this.core = proxy.get();

        this.api = new GSAuthApi(this.core, iserver);
        this.core.validateAPI();

        // Registers the plugin messaging channel named by the communicator's IDENTIFIER with the
        // proxy.
        this.server.getChannelRegistrar().register(VelocityBackendServerCommunicator.IDENTIFIER);
        this.backendCommunicator = new VelocityBackendServerCommunicator(server, ilogger, lang);

        // Each login handler gets a callback that pushes the player's auth status to the backend
        // through Executables.sendDataToServer. The callback captures core and
        // backendCommunicator, both already assigned above.
        this.loginHandlerFactory = new LoginHandlerFactory(this.backendCommunicator, core.getEventManager(), config, messages, lang, core.getProfileService(), core.getWebhookService(), ilogger, core.getBanManager(), player -> Executables.sendDataToServer(core,backendCommunicator,player), core.getRequiredCache(), core.getPlayerStorage(), placeholderService, onboardingService);
        // Every 30 seconds, the identities (UUID plus username) of all players online at that
        // moment are collected into a set and passed to the profile service's evictRetention.
        this.server.getScheduler().buildTask(this, () -> {
            Set<UserIdentity> s = server.getAllPlayers().stream().map(e -> JavaUserIdentity.of(e.getUniqueId(), e.getUsername())).collect(Collectors.toSet());
            core.getProfileService().evictRetention(s);
        }).repeat(30L, TimeUnit.SECONDS).schedule();

        // Registered with both Velocity's event manager and the core's event manager, so it
        // receives proxy events as well as the plugin's own events.
        this.authRequiredGroupListener = new GSAuthRequiredGroupListener(this.iserver, this, this.core.getProfileService(), this.core.getPermissionAdapterManager().getAdapter(), this.core.getRequiredCache(), this.backendCommunicator);
        this.server.getEventManager().register(this, authRequiredGroupListener);
        this.core.getEventManager().addListener(authRequiredGroupListener);

        // Registered only with Velocity's event manager, unlike the group listener above.
        this.authRequiredBypassListener = new GSAuthRequiredBypassListener(this, config, this.core.getProfileService(), this.core.getRequiredCache(), this.lang);
        this.server.getEventManager().register(this, authRequiredBypassListener);

        // Like the group listener, this one receives both Velocity events and core events.
        this.notAuthedListener = new GSAuthNotAuthedListener(this.iserver, this, this.core.getProfileService(), this.core.getPermissionAdapterManager().getAdapter());
        this.server.getEventManager().register(this, notAuthedListener);
        this.core.getEventManager().addListener(notAuthedListener);

        this.muteListener = new GSAuthMuteListener(this.core.getPlayerStorage(), this.core.getMuteManager(), this, this.config);
        this.server.getEventManager().register(this, this.muteListener);

        // authListener must exist before the reminder task below and before wrapPlayer is used,
        // since every wrapped player gets a reference to it.
        this.authListener = new GSAuthListener(this.iserver, this, this.core, this.config, this.messages, this.lang, this.backendCommunicator, this.core.getProfileService(), this.core.getPlayerStorage(), this.ilogger, this.core.getBanManager(), this.eventFactory, this.loginHandlerFactory, this.placeholderService, this.onboardingService);
        this.server.getEventManager().register(this, authListener);
        // The reminder period comes from messages.yml in seconds.
        this.server.getScheduler().buildTask(this, authListener::remindPlayersToVerify).repeat(this.messages.getReminderMessageTimerDelay(), TimeUnit.SECONDS).schedule();
        // This listener is added only to the core's event manager and is not kept in a field.
        this.core.getEventManager().addListener(new GSAuthAuthedListener(this.iserver, eventFactory));

        // Commands are registered last, after the API and the login handler factory both exist.
        this.commandRegistry = new VelocityCommandRegistry(this.core, this.server, this, api, this.loginHandlerFactory);
        this.commandRegistry.registerCommands();
    }

    @Subscribe
    public void onProxyShutdown(final ProxyShutdownEvent event) {
        // Logs the shutdown message before the core shutdown below.
        this.ilogger.info(this.lang.getLogPluginShutdown());
        // core is null when creation failed.
        if (this.core != null) {
            this.core.shutdown();
        }
    }

    @Override
    public <T> IPlayer wrapPlayer(final T player) {
        if (player instanceof Player velocityPlayer) {
            // A new VelocityPlayer is built on each call. core must be non-null here, since its
            // ephemeral user reference manager is read.
            return new VelocityPlayer(server, this, this.config, this.core.getEphemeralUserReferenceManager(), authListener, velocityPlayer);
        }
        // Anything other than a Velocity Player is rejected.
        throw new IllegalArgumentException(player + " is not a " + Player.class.getName());
    }

    @Override
    public <T> ISender wrap(final T sender) {
        if (sender instanceof ConsoleCommandSource) {
            // Console sources map to the console sender kept by iserver; players go through
            // wrapPlayer, and any other source type throws IllegalStateException.
            return this.iserver.getConsole();
        }

        if (sender instanceof Player) {
            return wrapPlayer((Player) sender);
        }

        throw new IllegalStateException("CommandSource " + sender + " is neither a player nor console!");
    }

    @Override
    public void disableChecks() {
        // Each listener may be null when startup stopped early, and Optional skips the missing
        // ones. The listeners are switched off first, and then the backends are told that checks
        // are disabled.
        Optional.ofNullable(authRequiredGroupListener).ifPresent(GSAuthRequiredGroupServerListener::disableChecks);
        Optional.ofNullable(authRequiredBypassListener).ifPresent(GSAuthRequiredBypassProxyListener::disableChecks);
        Optional.ofNullable(notAuthedListener).ifPresent(com.garnotia.minecraft.auth.common.listener.GSAuthNotAuthedListener::disableChecks);
        Optional.ofNullable(authListener).ifPresent(GSAuthListenerStandalone::disableChecks);
        Optional.ofNullable(backendCommunicator).ifPresent(e -> e.sendDisabled(true));
    }

    @Override
    public void enableChecks() {
        // Mirrors disableChecks: the listeners are switched back on, and then the backends are
        // told that checks are enabled.
        Optional.ofNullable(authRequiredGroupListener).ifPresent(GSAuthRequiredGroupServerListener::enableChecks);
        Optional.ofNullable(authRequiredBypassListener).ifPresent(GSAuthRequiredBypassProxyListener::enableChecks);
        Optional.ofNullable(notAuthedListener).ifPresent(com.garnotia.minecraft.auth.common.listener.GSAuthNotAuthedListener::enableChecks);
        Optional.ofNullable(authListener).ifPresent(GSAuthListenerStandalone::enableChecks);
        Optional.ofNullable(backendCommunicator).ifPresent(e -> e.sendDisabled(false));
    }

    @Override
    public PlaceholderService getPlaceholderService() {
        // Null until onProxyInitialization has run.
        return placeholderService;
    }

    public GSAuthApi getApi() {
        // Every startup path assigns the API, but the core inside it is null when the core could
        // not be created.
        return api;
    }
}
