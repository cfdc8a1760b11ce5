/*
 * Starts the authentication plugin on a Paper server: onEnable loads config.yml, messages.yml and
 * a language file, reads the access keys, and then builds a shared GSAuthPlugin core in one of
 * three ways. Without usable keys it creates only a proxy core and the API. In single-server mode
 * a proxy core plus login handlers, listeners, commands and timers are set up. Otherwise a server
 * core is created that takes player state from plugin messages sent by the proxy. Many fields stay
 * null when a path returns early, which is why the check toggles guard every listener. The sync
 * helpers move work onto the main server thread and report the outcome through a
 * CompletableFuture.
 */
package com.garnotia.minecraft.auth.paper;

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
import com.garnotia.minecraft.auth.common.configuration.ServerConfiguration;
import com.garnotia.minecraft.auth.common.configuration.ServerLanguageConfiguration;
import com.garnotia.minecraft.auth.common.event.EventFactory;
import com.garnotia.minecraft.auth.common.handler.ILoginHandlerFactory;
import com.garnotia.minecraft.auth.common.listener.GSAuthAuthedListener;
import com.garnotia.minecraft.auth.common.listener.GSAuthRequiredBypassProxyListener;
import com.garnotia.minecraft.auth.common.listener.GSAuthRequiredGroupServerListener;
import com.garnotia.minecraft.auth.common.placeholder.PlaceholderService;
import com.garnotia.minecraft.auth.common.service.impl.profile.PluginMessagingProfileService;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;
import com.garnotia.minecraft.auth.common.util.Util;
import com.garnotia.minecraft.auth.paper.abstraction.PaperLogger;
import com.garnotia.minecraft.auth.paper.abstraction.PaperPlayer;
import com.garnotia.minecraft.auth.paper.abstraction.PaperServer;
import com.garnotia.minecraft.auth.paper.command.PaperCommandRegistry;
import com.garnotia.minecraft.auth.paper.event.PaperEventFactory;
import com.garnotia.minecraft.auth.paper.handler.LoginHandlerFactory;
import com.garnotia.minecraft.auth.paper.listener.GSAuthIncomingPluginMessageListener;
import com.garnotia.minecraft.auth.paper.listener.GSAuthListenerStandalone;
import com.garnotia.minecraft.auth.paper.listener.GSAuthListenerWithProxy;
import com.garnotia.minecraft.auth.paper.listener.GSAuthMuteListener;
import com.garnotia.minecraft.auth.paper.listener.GSAuthNotAuthedListener;
import com.garnotia.minecraft.auth.paper.listener.GSAuthRequiredBypassListener;
import com.garnotia.minecraft.auth.paper.listener.GSAuthRequiredGroupListener;
import com.garnotia.minecraft.auth.paper.listener.GSOnboardingListener;
import com.garnotia.minecraft.auth.paper.onboarding.OnboardingService;
import com.garnotia.minecraft.auth.paper.placeholder.PAPIPlaceholderService;

import java.io.File;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class GSAuthPaper extends JavaPlugin implements IPlugin {

    /* vital */
    private boolean actuallyEnabled = false;
    private ILogger ilogger;
    private IServer iserver;
    private EventFactory eventFactory;
    /**
     * Null when core creation failed in either mode, and may be null in the missing-keys path
     * because that path uses orElse(null).
     */
    private GSAuthPlugin core;
    private ServerConfiguration config;
    private MessageConfiguration messages;
    private ServerLanguageConfiguration lang;

    /* listeners */
    private GSAuthListenerStandalone authListener;
    /**
     * These listener fields are assigned only in single-server mode, and onboardingListener only
     * when onboarding is enabled. authRequiredBypassListener is the exception: it is set after
     * both connected modes, but never in the missing-keys path.
     */
    private GSAuthRequiredGroupListener authRequiredGroupListener;
    private GSAuthRequiredBypassListener authRequiredBypassListener;
    private GSAuthNotAuthedListener notAuthedListener;
    private GSAuthMuteListener muteListener;
    private GSOnboardingListener onboardingListener;

    /* cmds */
    private PaperCommandRegistry commandRegistry; // command handler

    /* vars */
    private PAPIPlaceholderService placeholderService;
    /**
     * Stays null outside single-server mode. proxyLHFactory in onEnable reads it at call time,
     * which lets the core receive a factory before this one exists.
     */
    private ILoginHandlerFactory loginHandlerFactory;
    private OnboardingService onboardingService;
    /**
     * Assigned in every path of onEnable that returns normally, sometimes around a null core, so
     * callers get an API object even when setup stopped early.
     */
    private GSAuthApi api;

    @Override
    public void onEnable() {
        // Set before anything else so that onDisable knows onEnable began, even when a later step
        // returns early.
        actuallyEnabled = true;

        // main vars for platform
        this.ilogger = new PaperLogger(getLogger());
        this.iserver = new PaperServer(getServer(), this);

        // config files
        config = new ServerConfiguration(new File(getDataFolder(), "config.yml"), ilogger);
        config.loadConfig();
        messages = new MessageConfiguration(new File(getDataFolder(), "messages.yml"), ilogger);
        messages.loadConfig();
        // The language files must be on disk before the language configuration below opens one of
        // them.
        Util.extractLanguageFiles(getDataFolder());
        // The file name comes from the loaded config.yml, so config must be loaded first. For
        // example, a language value of en opens lang/en.yml.
        lang = new ServerLanguageConfiguration(new File(getDataFolder(), "lang/" + config.getLanguage() + ".yml"), ilogger);
        lang.loadConfig();
        Category.loadLocalizedValues(lang, ilogger);
        placeholderService = new PAPIPlaceholderService(this); // now we have config ready, let's init placeholder service
        ilogger.setVerbose(config.getVerboseLogging()); // now we have configuration, we can set logging verbosity
        eventFactory = new PaperEventFactory(getServer(), this);
        // The lambda looks up the field only when it is invoked, so a later assignment of
        // loginHandlerFactory is seen by every earlier holder of proxyLHFactory.
        ILoginHandlerFactory proxyLHFactory = (player, gslink) -> loginHandlerFactory.getInstance(player, gslink); // factory setup properly when service is ready
        // Created before the key check, so it exists in every path and onDisable can switch it off
        // even when setup stopped early.
        onboardingService = new OnboardingService(this, config);

        // access keys
        final KeyManager keyManager = new KeyManager(new File(getDataFolder(), "keys.secret"), new File(getDataFolder(), "keys.key"), new File(getDataFolder(), "keyinput.txt"), ilogger, lang);
        keyManager.encryptFromInputFile();
        keyManager.load();

        // actual initialization
        if(keyManager.getApiKey() == null || keyManager.getApiKey().equalsIgnoreCase("YOUR_API_KEY_HERE") || keyManager.getServerId() == null) {

            // disabled until user inputs keys
            // instead of the full setup, only the proxy core is created here
            core = GSAuthPlugin.createProxy(iserver, this, config, messages, lang, ilogger, getDataFolder(), eventFactory, proxyLHFactory, onboardingService, placeholderService).orElse(null);
            // core can be null here, yet the API is still built with it so getApi has something to
            // return.
            api = new GSAuthApi(core, iserver); // also enable our API

            // Returning here leaves listeners, commands and timers unregistered, including the
            // retention timer and the bypass listener further down.
            ilogger.info(lang.getLogMissingApiKeyOrGuildId());
            return;
        }

        // enable plugin properly
        /* modes */
        if(config.isSingleServer()) {
            // standalone mode

            // create core
            Optional<GSAuthPlugin> proxy = GSAuthPlugin.createProxy(iserver, this, config, messages, lang, ilogger, getDataFolder(), eventFactory, proxyLHFactory, onboardingService, placeholderService);
            // On failure core stays null, which makes onDisable skip core.shutdown. The API is
            // still created around null.
            if(!proxy.isPresent()) {
                ilogger.info(lang.getLogPluginInitFailed());
                core = null;
                api = new GSAuthApi(null, iserver);
                return;
            }
            core = proxy.get();
            api = new GSAuthApi(core, iserver); // also enable our API
            core.validateAPI();

            // create login handler service
            // now our service is created, let's gather up that reference
            this.loginHandlerFactory = new LoginHandlerFactory(this, core.getEventManager(), config, messages, lang, core.getProfileService(), core.getWebhookService(), ilogger, core.getBanManager(), core.getRequiredCache(), core.getPlayerStorage(), placeholderService, onboardingService);

            // create our listeners
            this.authListener = new GSAuthListenerStandalone(this.iserver, this, core, config, messages, lang, core.getProfileService(), core.getPlayerStorage(), ilogger, core.getBanManager(), eventFactory, loginHandlerFactory, placeholderService, onboardingService);
            getServer().getPluginManager().registerEvents(authListener, this);

            // create event listeners
            this.authRequiredGroupListener = new GSAuthRequiredGroupListener(this.iserver, this, core.getProfileService(), core.getPermissionAdapterManager().getAdapter(), core.getRequiredCache());
            // This listener is registered twice: with Bukkit for server events, and with the core
            // event manager for the core's own events. notAuthedListener below follows the same
            // pattern.
            getServer().getPluginManager().registerEvents(authRequiredGroupListener, this);
            core.getEventManager().addListener(authRequiredGroupListener); // subscribe

            this.notAuthedListener = new GSAuthNotAuthedListener(this.iserver, this, core.getProfileService(), core.getPermissionAdapterManager().getAdapter());
            getServer().getPluginManager().registerEvents(notAuthedListener, this);
            core.getEventManager().addListener(notAuthedListener); // subscribe

            // create mute listeners
            this.muteListener = new GSAuthMuteListener(core.getPlayerStorage(), core.getMuteManager(), config);
            getServer().getPluginManager().registerEvents(muteListener, this);

            // create onboarding listeners
            if(onboardingService.isEnabled()) {
                // Registered only when onboarding is enabled, so onboardingListener stays null
                // otherwise.
                this.onboardingListener = new GSOnboardingListener(this, onboardingService);
                getServer().getPluginManager().registerEvents(onboardingListener, this);
            }

            // create commands
            this.commandRegistry = new PaperCommandRegistry(core, getServer(), this, api, loginHandlerFactory, iserver, onboardingService);
            commandRegistry.registerCommands(); // register all the commands

            // run async timer for reminding players
            getServer().getScheduler().runTaskTimerAsynchronously(this, authListener::remindPlayersToVerify, messages.getReminderMessageTimerDelay(), messages.getReminderMessageTimerDelay());

            // run async recheck timer
            getServer().getScheduler().runTaskTimerAsynchronously(this, authListener::recheckUnauthedPlayers, 6000L, 6000L);

            // that'd be it
            ilogger.info(lang.getLogPluginLoadedStandalone());
        } else {
            // server / node mode
            // relies on plugin messages from the proxy

            // create server instance
            Optional<GSAuthPlugin> server = GSAuthPlugin.createServer(iserver, this, config, messages, lang, ilogger, getDataFolder(), eventFactory, (p, l) -> { throw new IllegalStateException("in proxy mode"); }, onboardingService, placeholderService); // will never be used
            if(!server.isPresent()) {
                ilogger.info(lang.getLogPluginInitFailed());
                core = null;
                api = new GSAuthApi(null, iserver);
                return;
            }
            // The incoming-message listener casts this core's profile service to
            // PluginMessagingProfileService, so createServer has to supply that type or the cast
            // throws ClassCastException.
            core = server.get();
            api = new GSAuthApi(core, iserver); // also enable our API

            // listen for plugin messages from our proxy
            getServer().getMessenger().registerIncomingPluginChannel(this, GSAuthIncomingPluginMessageListener.CHANNEL, new GSAuthIncomingPluginMessageListener(this, core, (PluginMessagingProfileService) core.getProfileService(), core.getEventManager(), core.getRequiredCache()));

            // create server listeners
            getServer().getPluginManager().registerEvents(new GSAuthListenerWithProxy(core, config, lang, ilogger), this);

            ilogger.info(lang.getLogPluginLoadedWithProxy());
        }

        // periodically evict retained profiles of players who are no longer online
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            // Collects the identities of everyone online from UUID and name and passes them to
            // evictRetention. This runs asynchronously every 600 ticks, which is 30 seconds at the
            // normal 20 ticks per second, after a first delay of 600 ticks.
            Set<UserIdentity> s = getServer().getOnlinePlayers().stream().map(e -> JavaUserIdentity.of(e.getUniqueId(), e.getName())).collect(Collectors.toSet());
            core.getProfileService().evictRetention(s);
        }, 600L, 600L);

        // create required bypass listener
        authRequiredBypassListener = new GSAuthRequiredBypassListener(this, config, core.getProfileService(), core.getRequiredCache(), onboardingService, lang);
        getServer().getPluginManager().registerEvents(authRequiredBypassListener, this);

        // register events
        core.getEventManager().addListener(new GSAuthAuthedListener(this.iserver, this.eventFactory));
    }

    @Override
    public void onDisable() {
        // nothing to shut down if onEnable never ran
        if(actuallyEnabled) {
            ilogger.info(lang.getLogPluginShutdown());

            // core is null when core creation failed, or when the missing-keys path got no proxy
            // core.
            if(core != null) {
                core.shutdown();
            }

            // disable onboarding service
            if(onboardingService != null && onboardingService.isEnabled()) {
                onboardingService.disable();
            }
        }
    }

    /* friendly api handy */
    @Override
    public <T> IPlayer wrapPlayer(T player) {
        // The cast requires the argument to be a Bukkit Player; any other type throws
        // ClassCastException. Each call builds a new PaperPlayer wrapper.
        return new PaperPlayer(this, config, core.getEphemeralUserReferenceManager(), (Player) player);
    }

    @Override
    public <T> ISender wrap(T sender) {
        // The console maps to the server's console sender and players go through wrapPlayer. Any
        // other sender, such as a command block, and also a null sender, reaches the
        // IllegalStateException below.
        if(sender instanceof ConsoleCommandSender)
            return iserver.getConsole();

        if(sender instanceof Player)
            return wrapPlayer((Player) sender);

        throw new IllegalStateException("CommandSender "+sender+" is neither a player nor console!");
    }

    @Override
    public void disableChecks() {
        // Each listener may be null depending on the startup path, so each is guarded. The method
        // references name parent listener classes, which the stored field types extend.
        Optional.ofNullable(authRequiredGroupListener).ifPresent(GSAuthRequiredGroupServerListener::disableChecks);
        Optional.ofNullable(authRequiredBypassListener).ifPresent(GSAuthRequiredBypassProxyListener::disableChecks);
        Optional.ofNullable(notAuthedListener).ifPresent(GSAuthNotAuthedListener::disableChecks);
        Optional.ofNullable(authListener).ifPresent(GSAuthListenerStandalone::disableChecks);
    }
    @Override
    public void enableChecks() {
        // Uses the same null guards as disableChecks, so enabling after a partial startup touches
        // only the listeners that exist.
        Optional.ofNullable(authRequiredGroupListener).ifPresent(GSAuthRequiredGroupServerListener::enableChecks);
        Optional.ofNullable(authRequiredBypassListener).ifPresent(GSAuthRequiredBypassProxyListener::enableChecks);
        Optional.ofNullable(notAuthedListener).ifPresent(GSAuthNotAuthedListener::enableChecks);
        Optional.ofNullable(authListener).ifPresent(GSAuthListenerStandalone::enableChecks);
    }

    @Override
    public PlaceholderService getPlaceholderService() {
        return placeholderService;
    }

    public GSAuthApi getApi() {
        // Null if onEnable never ran. After a failed startup it wraps a null core.
        return api;
    }

    /**
     * Utility functions to synchronize tasks into the platform scheduler
     */
    public CompletableFuture<Void> sync(Runnable r) {
        // Off the main thread, the runnable is scheduled with a zero delay, so it runs on a later
        // server tick. The returned future completes after the run, or completes exceptionally
        // with whatever was thrown.
        if (!getServer().isPrimaryThread()) {
            CompletableFuture<Void> future = new CompletableFuture<>();
            getServer().getScheduler().runTaskLater(this, () -> {
                try {
                    r.run();
                    future.complete(null);
                } catch(Throwable t) {
                    future.completeExceptionally(t);
                }
            }, 0L);

            return future;
        }

        // already on main thread
        r.run();
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Follows the same thread rule as the Runnable version, but the future completes with the
     * supplier's value.
     */
    public <T> CompletableFuture<T> sync(Supplier<T> r) {
        if (!getServer().isPrimaryThread()) {
            CompletableFuture<T> future = new CompletableFuture<>();
            getServer().getScheduler().runTaskLater(this, () -> {
                try {
                    future.complete(r.get());
                } catch(Throwable t) {
                    future.completeExceptionally(t);
                }
            }, 0L);

            return future;
        }

        // On the main thread r.get() runs at once, and any exception it throws reaches the caller
        // rather than a failed future.
        return CompletableFuture.completedFuture(r.get());
    }

}
