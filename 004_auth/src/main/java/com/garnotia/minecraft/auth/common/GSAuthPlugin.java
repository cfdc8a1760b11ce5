package com.garnotia.minecraft.auth.common;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.abstraction.IPlugin;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.ban.BanManager;
import com.garnotia.minecraft.auth.common.configuration.KeyManager;
import com.garnotia.minecraft.auth.common.configuration.SharedConfiguration;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.db.cache.BanCache;
import com.garnotia.minecraft.auth.common.db.cache.MuteCache;
import com.garnotia.minecraft.auth.common.db.cache.PlayerCache;
import com.garnotia.minecraft.auth.common.db.cache.WarningCache;
import com.garnotia.minecraft.auth.common.db.repo.BansDB;
import com.garnotia.minecraft.auth.common.db.repo.DBContext;
import com.garnotia.minecraft.auth.common.db.repo.MuteDB;
import com.garnotia.minecraft.auth.common.db.repo.PlayersDB;
import com.garnotia.minecraft.auth.common.db.repo.ReportLogDB;
import com.garnotia.minecraft.auth.common.db.repo.WarningsDB;
import com.garnotia.minecraft.auth.common.ephemeral.EphemeralUserReferenceManager;
import com.garnotia.minecraft.auth.common.event.EventFactory;
import com.garnotia.minecraft.auth.common.handler.ILoginHandlerFactory;
import com.garnotia.minecraft.auth.common.integration.IntegrationManager;
import com.garnotia.minecraft.auth.common.listener.GSAuthRequiredCache;
import com.garnotia.minecraft.auth.common.listener.IGSAuthRequiredCache;
import com.garnotia.minecraft.auth.common.mute.MuteManager;
import com.garnotia.minecraft.auth.common.onboarding.IOnboardingService;
import com.garnotia.minecraft.auth.common.permissions.PermissionAdapterManager;
import com.garnotia.minecraft.auth.common.reportlog.ReportLogManager;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.service.impl.api.GarnoTiaMinecraftJavaUserAPI;
import com.garnotia.minecraft.auth.common.service.impl.profile.CachingProfileService;
import com.garnotia.minecraft.auth.common.service.impl.profile.PluginMessagingProfileService;
import com.garnotia.minecraft.auth.common.shared.event.GSAuthEventManager;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.warn.WarningManager;
import com.garnotia.minecraft.auth.common.webhook.IWebHookService;
import com.garnotia.minecraft.auth.common.webhook.WebHookDummyService;
import com.garnotia.minecraft.auth.common.webhook.WebHookStandaloneService;
import com.j256.ormlite.jdbc.JdbcPooledConnectionSource;
import com.j256.ormlite.logger.Level;
import com.j256.ormlite.logger.LogBackend;
import com.j256.ormlite.logger.LoggerFactory;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.io.File;
import java.sql.SQLException;
import java.util.Optional;

/**
 * Core class to establish startup logic
 */
public class GSAuthPlugin {

    // the server
    private final IServer server;
    // the plugin
    private final IPlugin plugin;
    // the service to use to get authentication status
    private final IProfileService profileService;
    // the plugin configuration
    private final SharedConfiguration config;
    // the plugin logger
    private final ILogger logger;
    // the plugin data folder
    private final File pluginDataFolder;
    // the plugin key manager
    private final KeyManager keyManager;
    // the event manager
    private final GSAuthEventManager eventManager;
    // the event factory
    private final EventFactory eventFactory;
    // the ephemeral user reference manager
    private final EphemeralUserReferenceManager ephemeralUserReferenceManager;
    // the database connection
    private final ConnectionSource databaseConnection;
    // the database context to load tables
    private final DBContext dbContext;
    // the player storage service
    private final IPlayerStorage playerStorage;
    // the service to dispatch webhooks
    private final IWebHookService webhookService;
    // the manager to provide permissions
    private final PermissionAdapterManager permissionAdapterManager;
    // the integration manager
    private final IntegrationManager integrationManager;
    // the report log manager
    private final ReportLogManager reportLogManager;
    // the ban manager
    private final BanManager banManager;
    // the mute manager
    private final MuteManager muteManager;
    // the warning manager
    private final WarningManager warningManager;
    // the login handler factory
    private final ILoginHandlerFactory loginHandlerFactory;
    // the onboarding service
    private final IOnboardingService onboardingService;
    // the requirement cache
    private final IGSAuthRequiredCache requiredCache = new GSAuthRequiredCache();
    // whether checks are disabled
    private boolean disableChecks = false;

    private GSAuthPlugin(IServer server,
                         IPlugin plugin,
                         IProfileService profileService,
                         SharedConfiguration config,
                         ILogger logger,
                         File pluginDataFolder,
                         KeyManager keyManager,
                         EventFactory eventFactory,
                         ConnectionSource databaseConnection,
                         IWebHookService webhookService,
                         ILoginHandlerFactory loginHandlerFactory,
                         IOnboardingService onboardingService) {
        this.server = server;
        this.plugin = plugin;
        this.profileService = profileService;
        this.config = config;
        this.logger = logger;
        this.pluginDataFolder = pluginDataFolder;
        this.keyManager = keyManager;
        this.eventFactory = eventFactory;
        this.databaseConnection = databaseConnection;
        this.webhookService = webhookService;
        this.loginHandlerFactory = loginHandlerFactory;
        this.onboardingService = onboardingService;

        // The DB context must exist before the player storage and every repository below, since
        // each is built on it.
        this.dbContext = new DBContext(databaseConnection, logger);
        // Player storage is a cache wrapped around the players table. Reads and writes from the
        // rest of the plugin go through the cache.
        this.playerStorage = new PlayerCache(new PlayersDB(this.dbContext));

        this.eventManager = new GSAuthEventManager();

        this.ephemeralUserReferenceManager = new EphemeralUserReferenceManager();

        this.permissionAdapterManager = new PermissionAdapterManager(
                new File(pluginDataFolder, "usergroupcache.yml"),
                config,
                logger);

        // The integration manager receives this partly built plugin. It is created before the ban,
        // mute and warning managers because each of them is given it.
        this.integrationManager = new IntegrationManager(this);

        // The report log manager is created before the ban, mute and warning managers, which all
        // take it as a dependency.
        this.reportLogManager = new ReportLogManager(
                new ReportLogDB(this.dbContext),
                profileService,
                logger);

        this.banManager = new BanManager(
                new BanCache(new BansDB(this.dbContext)),
                this.reportLogManager,
                this.integrationManager,
                profileService,
                logger
        );

        this.muteManager = new MuteManager(
                new MuteCache(new MuteDB(this.dbContext)),
                this.reportLogManager,
                this.integrationManager,
                logger
        );

        this.warningManager = new WarningManager(
                new WarningCache(new WarningsDB(this.dbContext)),
                this.reportLogManager,
                this.integrationManager,
                profileService,
                logger
        );
    }

    /**
     * Gets the server
     *
     * @return the server
     */
    public IServer getServer() {
        return this.server;
    }

    /**
     * Gets the plugin
     *
     * @return the plugin
     */
    public IPlugin getPlugin() {
        return this.plugin;
    }

    /**
     * Gets the profile service
     *
     * @return the profile service
     */
    public IProfileService getProfileService() {
        return this.profileService;
    }

    /**
     * Gets the configuration
     *
     * @return the configuration
     */
    public SharedConfiguration getConfig() {
        return this.config;
    }

    /**
     * Gets the logger
     *
     * @return the logger
     */
    public ILogger getLogger() {
        return this.logger;
    }

    /**
     * Gets the data folder
     *
     * @return the data folder
     */
    public File getPluginDataFolder() {
        return this.pluginDataFolder;
    }

    /**
     * Gets the key manager
     *
     * @return the key manager
     */
    public KeyManager getKeyManager() {
        return this.keyManager;
    }

    /**
     * Gets the event factory
     *
     * @return the event factory
     */
    public EventFactory getEventFactory() {
        return this.eventFactory;
    }

    /**
     * Gets the player storage service
     *
     * @return the player storage service
     */
    public IPlayerStorage getPlayerStorage() {
        return this.playerStorage;
    }

    /**
     * Gets the IWebHookService
     *
     * @return the webhook service
     */
    public IWebHookService getWebhookService() {
        return this.webhookService;
    }

    /**
     * Gets the event manager
     *
     * @return the event manager
     */
    public GSAuthEventManager getEventManager() {
        return this.eventManager;
    }

    /**
     * Gets the ephemeral user reference manager
     *
     * @return the ephemeral user reference manager
     */
    public EphemeralUserReferenceManager getEphemeralUserReferenceManager() {
        return this.ephemeralUserReferenceManager;
    }

    /**
     * Gets the permission adapter manager
     *
     * @return the permission adapter manager
     */
    public PermissionAdapterManager getPermissionAdapterManager() {
        return this.permissionAdapterManager;
    }

    /**
     * Gets the integration manager
     *
     * @return the integration manager
     */
    public IntegrationManager getIntegrationManager() {
        return this.integrationManager;
    }

    /**
     * Gets the report log manager
     *
     * @return the report log manager
     */
    public ReportLogManager getReportLogManager() {
        return this.reportLogManager;
    }

    /**
     * Gets the ban manager
     *
     * @return the ban manager
     */
    public BanManager getBanManager() {
        return this.banManager;
    }

    /**
     * Gets the mute manager
     *
     * @return the mute manager
     */
    public MuteManager getMuteManager() {
        return this.muteManager;
    }

    /**
     * Gets the warning manager
     *
     * @return the warning manager
     */
    public WarningManager getWarningManager() {
        return this.warningManager;
    }

    /**
     * Gets the login handler factory
     *
     * @return the login handler factory
     */
    public ILoginHandlerFactory getLoginHandlerFactory() {
        return this.loginHandlerFactory;
    }

    /**
     * Gets the requirement cache
     *
     * @return the cache
     */
    public IGSAuthRequiredCache getRequiredCache() {
        return this.requiredCache;
    }

    /**
     * Attempt to validate that a connection to the API server + authentication is valid
     */
    public void validateAPI() {
        // join() blocks the calling thread until the connection test completes. A failed test logs
        // nothing here.
        boolean apiReachable = this.profileService.testConnection().join();

        if (apiReachable) {
            this.logger.info("Connection to API successful");
        }
    }

    /**
     * Returns a new instance for a proxy environment
     *
     * @param server             the server
     * @param plugin             the plugin
     * @param config             the plugin configuration
     * @param logger             the plugin logger
     * @param pluginDataFolder   the plugin data folder
     * @param eventFactory       the event factory
     * @param loginHandlerFactory the login handler factory
     * @param onboardingService    the onboarding service
     * @return the plugin
     */
    public static Optional<GSAuthPlugin> createProxy(IServer server,
                                                     IPlugin plugin,
                                                     SharedConfiguration config,
                                                     ILogger logger,
                                                     File pluginDataFolder,
                                                     EventFactory eventFactory,
                                                     ILoginHandlerFactory loginHandlerFactory,
                                                     IOnboardingService onboardingService) {

        KeyManager keyManager = new KeyManager(
                new File(pluginDataFolder, "keys.secret"),
                new File(pluginDataFolder, "keys.key"),
                new File(pluginDataFolder, "keyinput.txt"),
                logger);

        // The input file is processed before load() so that load() sees any keys written by that
        // step.
        keyManager.encryptFromInputFile();
        keyManager.load();

        // If no database connection can be made, no plugin instance is returned at all. The key
        // files have already been processed by this point.
        Optional<ConnectionSource> conn = createDBConnection(logger, config);

        if (!conn.isPresent()) {
            return Optional.empty();
        }

        // The proxy build talks to the remote API through a caching profile service, using the
        // stored API key and the webhook URL from config. Webhooks are sent with the configured
        // certificate and key files.
        return Optional.of(new GSAuthPlugin(
                server, plugin,
                new CachingProfileService(
                        new GarnoTiaMinecraftJavaUserAPI(
                                keyManager.getApiKey(),
                                config.getWebHookUrl()),
                        config.getAuthenticationSaveTimer()),
                config,
                logger,
                pluginDataFolder,
                keyManager,
                eventFactory,
                conn.get(),
                new WebHookStandaloneService(
                        logger,
                        config.getWebHookUrl(),
                        new File(
                                config.getWebHookCert()),
                        new File(
                                config.getWebHookKey())),
                loginHandlerFactory,
                onboardingService));
    }

    /**
     * Create a new instance for server environment
     *
     * @param server             the server
     * @param plugin             the plugin
     * @param config             the plugin configuration
     * @param logger             the logger
     * @param pluginDataFolder   the plugin data dir
     * @param eventFactory       the event factory
     * @param loginHandlerFactory the login handler factory
     * @param onboardingService    the onboarding service
     * @return the plugin
     */
    public static Optional<GSAuthPlugin> createServer(IServer server,
                                                      IPlugin plugin,
                                                      SharedConfiguration config,
                                                      ILogger logger,
                                                      File pluginDataFolder,
                                                      EventFactory eventFactory,
                                                      ILoginHandlerFactory loginHandlerFactory,
                                                      IOnboardingService onboardingService) {
        KeyManager keyManager = new KeyManager(
                new File(pluginDataFolder, "keys.secret"),
                new File(pluginDataFolder, "keys.key"),
                new File(pluginDataFolder, "keyinput.txt"),
                logger);

        keyManager.encryptFromInputFile();
        keyManager.load();

        Optional<ConnectionSource> conn = createDBConnection(logger, config);

        if (!conn.isPresent()) {
            return Optional.empty();
        }

        // The server build uses a plugin-messaging profile service and a dummy webhook service
        // instead of the API client. The key manager and database are set up the same way as on
        // the proxy.
        return Optional.of(new GSAuthPlugin(
                server,
                plugin,
                new PluginMessagingProfileService(config.getAuthenticationSaveTimer()),
                config,
                logger,
                pluginDataFolder,
                keyManager,
                eventFactory,
                conn.get(),
                new WebHookDummyService(),
                loginHandlerFactory,
                onboardingService));
    }

    /**
     * Execute a player leave, clearing any stored data
     *
     * @param reference the player's identity
     */
    public void playerLeave(UserIdentity reference) {
        // Only ephemeral per-user references are cleared here. Cached storage and ban data are
        // left in place.
        this.ephemeralUserReferenceManager.clear(reference);
    }

    /**
     * Execute a shutdown
     */
    public void shutdown() {
        // The components are shut down first, and the database connection is closed last. That way
        // nothing that still holds the DB context outlives its connection.
        this.ephemeralUserReferenceManager.clearAll();
        this.permissionAdapterManager.shutdown();
        this.banManager.shutdown();
        this.reportLogManager.shutdown();
        this.integrationManager.shutdown();
        this.profileService.shutdown();
        this.webhookService.shutdown();
        this.playerStorage.shutdown();

        // Any failure while closing the connection is swallowed, so shutdown never throws from
        // this step.
        try {
            this.databaseConnection.close();
        } catch (Exception ignored) {

        }
    }

    /**
     * Disable authentication checks (emergency break)
     */
    public void disableChecks() {
        // Repeat calls do nothing, so the plugin's disableChecks() runs only when the state
        // actually changes.
        if (this.disableChecks) {
            return;
        }

        this.disableChecks = true;
        this.plugin.disableChecks();
    }

    /**
     * Enable authentication checks (emergency break)
     */
    public void enableChecks() {
        // Repeat calls do nothing, so the plugin's enableChecks() runs only when checks were
        // actually disabled.
        if (!this.disableChecks) {
            return;
        }

        this.disableChecks = false;
        this.plugin.enableChecks();
    }

    /**
     * Gets whether checks are disabled
     *
     * @return true for disabled
     */
    public boolean isDisableChecks() {
        return this.disableChecks;
    }


    /**
     * Only MySQL and MariaDB get a pooled connection. Any other configured type is logged and
     * yields an empty result, which stops plugin creation.
     */
    private static Optional<ConnectionSource> createDBConnection(ILogger logger, SharedConfiguration config) {
        try {
            // The ORMLite logger is silenced before the pool is created, so the pool's own setup
            // messages are suppressed too.
            GSAuthPlugin.silenceOrmLiteLogger();

            switch (config.getDbType()) {
                case MySQL:
                case MariaDB:
                    JdbcPooledConnectionSource connSource = new JdbcPooledConnectionSource(
                            config.getDbConnectionString(),
                            config.getDbUser(),
                            config.getDbPassword()
                    );

                    // A test query is run at startup so that bad credentials or an unreachable
                    // host fail here rather than on the first real query. The connection is
                    // released in finally even if the query throws.
                    try {
                        DatabaseConnection conn = connSource.getReadOnlyConnection("");

                        try {
                            conn.executeStatement("SELECT 1", 0);
                        } finally {
                            connSource.releaseConnection(conn);
                        }
                    } catch (SQLException e) {
                        // A failed probe closes the pool, and its connections, before the failure
                        // is passed on.
                        connSource.closeQuietly();
                        throw e;
                    }

                    return Optional.of(connSource);
                default:
                    logger.error("Failed to establish a connection with the database: Database type {0} not fully implemented!", config.getDbType().name());
                    return Optional.empty();
            }
        } catch (SQLException e) {
            logger.error("Failed to establish a connection with the database. Did you set it up in the config.yml?");
            return Optional.empty();
        }
    }


    private static void silenceOrmLiteLogger() {
        // The replacement backend reports every level as disabled and drops all messages. The only
        // output left is the stack trace of any throwable passed in, printed to standard error.
        LoggerFactory.setLogBackendFactory(classLabel -> new LogBackend() {
            @Override
            public boolean isLevelEnabled(Level level) {
                return false;
            }

            @Override
            public void log(Level level, String s) {

            }

            @Override
            public void log(Level level, String s, Throwable throwable) {
                if (throwable != null) {
                    throwable.printStackTrace();
                }
            }
        });
    }
}
