package com.garnotia.minecraft.auth.common;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.abstraction.IPlugin;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.api.Category;
import com.garnotia.minecraft.auth.common.ban.BanManager;
import com.garnotia.minecraft.auth.common.configuration.KeyManager;
import com.garnotia.minecraft.auth.common.configuration.LanguageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.MessageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.SharedConfiguration;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.db.cache.BanCache;
import com.garnotia.minecraft.auth.common.db.cache.KickCache;
import com.garnotia.minecraft.auth.common.db.cache.MuteCache;
import com.garnotia.minecraft.auth.common.db.cache.PlayerCache;
import com.garnotia.minecraft.auth.common.db.cache.WarningCache;
import com.garnotia.minecraft.auth.common.db.repo.BansDB;
import com.garnotia.minecraft.auth.common.db.repo.DBContext;
import com.garnotia.minecraft.auth.common.db.repo.KicksDB;
import com.garnotia.minecraft.auth.common.db.repo.MuteDB;
import com.garnotia.minecraft.auth.common.db.repo.PlayersDB;
import com.garnotia.minecraft.auth.common.db.repo.ReportLogDB;
import com.garnotia.minecraft.auth.common.db.repo.WarningsDB;
import com.garnotia.minecraft.auth.common.ephemeral.EphemeralUserReferenceManager;
import com.garnotia.minecraft.auth.common.event.EventFactory;
import com.garnotia.minecraft.auth.common.handler.ILoginHandlerFactory;
import com.garnotia.minecraft.auth.common.integration.IntegrationManager;
import com.garnotia.minecraft.auth.common.kick.KickManager;
import com.garnotia.minecraft.auth.common.listener.GSAuthRequiredCache;
import com.garnotia.minecraft.auth.common.listener.IGSAuthRequiredCache;
import com.garnotia.minecraft.auth.common.mute.MuteManager;
import com.garnotia.minecraft.auth.common.onboarding.IOnboardingService;
import com.garnotia.minecraft.auth.common.permissions.PermissionAdapterManager;
import com.garnotia.minecraft.auth.common.placeholder.PlaceholderService;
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

import java.io.File;
import java.sql.SQLException;
import java.util.Optional;

/**
 * Core class to establish startup logic
 *
 * Central holder for the shared services. It can only be built through createProxy or
 * createServer, which differ only in the profile service and the webhook service they supply.
 */
public class GSAuthPlugin
{
	// the server
	private final IServer server;
	// the plugin
	private final IPlugin plugin;
	// the service to use to get authentication status
	private final IProfileService profileService;
	// the plugin configuration
	private final SharedConfiguration config;
	private final MessageConfiguration messages;
	private final LanguageConfiguration lang;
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
	private final KickManager kickManager;
	// the login handler factory
	private final ILoginHandlerFactory loginHandlerFactory;
	// the onboarding service
	private final IOnboardingService onboardingService;
	private final PlaceholderService placeholderService;
	/**
	 * Created here rather than injected, and shutdown does not touch it.
	 */
	private final IGSAuthRequiredCache requiredCache = new GSAuthRequiredCache();
	// whether checks are disabled
	private boolean disableChecks = false;


	/**
	 * Construction order matters. dbContext must exist before playerStorage and every repository,
	 * and reportLogManager before the ban, mute and warning managers that receive it.
	 * IntegrationManager gets `this` while construction is still running, so any field assigned
	 * after it is still null if its constructor reads one.
	 */
	private GSAuthPlugin(IServer server, IPlugin plugin, IProfileService profileService, SharedConfiguration config, MessageConfiguration messages, LanguageConfiguration lang, ILogger logger, File pluginDataFolder, KeyManager keyManager, EventFactory eventFactory, ConnectionSource databaseConnection, IWebHookService webhookService, ILoginHandlerFactory loginHandlerFactory, IOnboardingService onboardingService, PlaceholderService placeholderService) {
		this.server = server;
		this.plugin = plugin;
		this.profileService = profileService;
		this.config = config;
		this.messages = messages;
		this.lang = lang;
		this.logger = logger;
		this.pluginDataFolder = pluginDataFolder;
		this.keyManager = keyManager;
		this.eventFactory = eventFactory;
		this.databaseConnection = databaseConnection;
		this.webhookService = webhookService;
		this.loginHandlerFactory = loginHandlerFactory;
		this.onboardingService = onboardingService;
		this.placeholderService = placeholderService;

		// The DB context must exist before the player storage and every repository below, since
		// each is built on it.
		this.dbContext = new DBContext(databaseConnection, logger);
		// Player storage is a cache wrapped around the players table. Reads and writes from the
		// rest of the plugin go through the cache.
		this.playerStorage = new PlayerCache(new PlayersDB(this.dbContext));
		this.eventManager = new GSAuthEventManager();
		this.ephemeralUserReferenceManager = new EphemeralUserReferenceManager();
		this.permissionAdapterManager = new PermissionAdapterManager(new File(this.pluginDataFolder, "usergroupcache.yml"), this.config, this.logger);
		// The integration manager receives this partly built plugin. It is created before the ban,
		// mute and warning managers because each of them is given it.
		this.integrationManager = new IntegrationManager(this);
		// The report log manager is created before the ban, mute and warning managers, which all
		// take it as a dependency.
		this.reportLogManager = new ReportLogManager(new ReportLogDB(this.dbContext), profileService, logger);
		this.banManager = new BanManager(new BanCache(new BansDB(this.dbContext)), this.reportLogManager, this.integrationManager, profileService, logger);
		this.muteManager = new MuteManager(new MuteCache(new MuteDB(this.dbContext)), this.reportLogManager, this.integrationManager, logger);
		this.warningManager = new WarningManager(new WarningCache(new WarningsDB(this.dbContext)), this.reportLogManager, this.integrationManager, profileService, logger);
		this.kickManager = new KickManager(new KickCache(new KicksDB(this.dbContext)), this.reportLogManager, this.integrationManager);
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

	public MessageConfiguration getMessages() {
		return this.messages;
	}

	public LanguageConfiguration getLang() {
		return this.lang;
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

	public KickManager getKickManager() {
		return this.kickManager;
	}

	/**
	 * Gets the login handler factory
	 *
	 * @return the login handler factory
	 */
	public ILoginHandlerFactory getLoginHandlerFactory() {
		return this.loginHandlerFactory;
	}

	public IOnboardingService getOnboardingService() {
		return this.onboardingService;
	}

	/**
	 * Gets the requirement cache
	 *
	 * @return the cache
	 */
	public IGSAuthRequiredCache getRequiredCache() {
		return requiredCache;
	}

	/**
	 * Reloads config.yml, messages.yml and the language file in place; the localized category
	 * names follow the reloaded language file.
	 */
	public void reload()
	{
		this.config.loadConfig();
		this.messages.loadConfig();
		this.lang.loadConfig();
		Category.loadLocalizedValues(this.lang, this.logger);
	}

	/**
	 * Attempt to validate that a connection to the API server + authentication is valid
	 */
	public void validateAPI()
	{
		// join blocks the calling thread until the test finishes. A false result logs nothing
		// here.
		var apiReachable = this.profileService.testConnection().join();

		if (apiReachable)
		{
			this.logger.info(this.lang.getLogApiConnectionSuccessful());
		}
	}


	/**
	 * Proxy variant. Profiles come from CachingProfileService over GarnoTiaMinecraftJavaUserAPI,
	 * and webhooks use the cert and key files named in the configuration. Returns empty when the
	 * database is unusable.
	 *
	 * @param server             the server
	 * @param plugin             the plugin
	 * @param logger             the plugin logger
	 * @param pluginDataFolder   the plugin data folder
	 * @param loginHandlerFactory the login handler factory
	 * @param onboardingService    the onboarding service
	 * @return the plugin
	 */
	public static Optional<GSAuthPlugin> createProxy(
	 IServer server,
	 IPlugin plugin,
	 SharedConfiguration configuration,
	 MessageConfiguration messages,
	 LanguageConfiguration lang,
	 ILogger logger,
	 File pluginDataFolder,
	 EventFactory factory,
	 ILoginHandlerFactory loginHandlerFactory,
	 IOnboardingService onboardingService,
	 PlaceholderService placeholderService)
	{
		var keyManager = new KeyManager(
		 new File(pluginDataFolder, "keys.secret"),
		 new File(pluginDataFolder, "keys.key"),
		 new File(pluginDataFolder, "keyinput.txt"),
		 logger,
		 lang
		);
		// Runs before load. Keep this order so load sees the key files as encryptFromInputFile
		// leaves them.
		keyManager.encryptFromInputFile();
		keyManager.load();
		// Key files are already processed when this fails, so an empty result can still have
		// changed them.
		var conn = createDBConnection(logger, lang, configuration);
		if (conn.isEmpty())
		{
			return Optional.empty();
		}
		// The proxy build talks to the remote API through a caching profile service, using the
		// stored API key and the webhook URL from config. Webhooks are sent with the configured
		// certificate and key files.
		return Optional.of(
		 new GSAuthPlugin(
		  server,
		  plugin,
		  new CachingProfileService(new GarnoTiaMinecraftJavaUserAPI(configuration.getApiUrl(), keyManager.getApiKey(), configuration.getWebHookUrl()),configuration.getAuthenticationSaveTimer()),
		  configuration,
		  messages,
		  lang,
		  logger,
		  pluginDataFolder,
		  keyManager,
		  factory,
		  conn.get(),
		  new WebHookStandaloneService(logger, lang, configuration.getWebHookUrl(), new File(configuration.getWebHookCert()), new File(configuration.getWebHookKey())),
		  loginHandlerFactory,
		  onboardingService,
		  placeholderService
		 )
		);
	}

	/**
	 * Server variant. It uses the same key and database setup as createProxy, but profiles come
	 * through plugin messaging and webhooks go to WebHookDummyService.
	 *
	 * @param server             the server
	 * @param plugin             the plugin
	 * @param logger             the logger
	 * @param pluginDataFolder   the plugin data dir
	 * @param loginHandlerFactory the login handler factory
	 * @param onboardingService    the onboarding service
	 * @return the plugin
	 */
	public static Optional<GSAuthPlugin> createServer(
	 IServer server,
	 IPlugin plugin,
	 SharedConfiguration configuration,
	 MessageConfiguration messages,
	 LanguageConfiguration lang,
	 ILogger logger,
	 File pluginDataFolder,
	 EventFactory factory,
	 ILoginHandlerFactory loginHandlerFactory,
	 IOnboardingService onboardingService,
	 PlaceholderService placeholderService)
	{
		var keyManager = new KeyManager(
		 new File(pluginDataFolder, "keys.secret"),
		 new File(pluginDataFolder, "keys.key"),
		 new File(pluginDataFolder, "keyinput.txt"),
		 logger,
		 lang
		);
		keyManager.encryptFromInputFile();
		keyManager.load();
		var conn = createDBConnection(logger, lang, configuration);
		if (conn.isEmpty())
		{
			return Optional.empty();
		}
		// The server build uses a plugin-messaging profile service and a dummy webhook service
		// instead of the API client. The key manager and database are set up the same way as on
		// the proxy.
		return Optional.of(
		 new GSAuthPlugin(
		  server,
		  plugin,
		  new PluginMessagingProfileService(configuration.getAuthenticationSaveTimer()),
		  configuration,
		  messages,
		  lang,
		  logger,
		  pluginDataFolder,
		  keyManager,
		  factory,
		  conn.get(),
		  new WebHookDummyService(),
		  loginHandlerFactory,
		  onboardingService,
		  placeholderService
		 )
		);
	}

	/**
	 * Only ephemeral references are dropped. Caches and storage keep the player's data.
	 */
	public void playerLeave(UserIdentity identity) {
		this.ephemeralUserReferenceManager.clear(identity);
	}

	/**
	 * Execute a shutdown
	 *
	 * The database connection closes last, after every service that may still use it. Errors while
	 * closing are ignored, so shutdown always returns.
	 */
	public void shutdown()
	{
		this.ephemeralUserReferenceManager.clearAll();
		this.permissionAdapterManager.shutdown();
		this.banManager.shutdown();
		this.muteManager.shutdown();
		this.warningManager.shutdown();
		this.reportLogManager.shutdown();
		this.integrationManager.shutdown();
		this.profileService.shutdown();
		this.webhookService.shutdown();
		this.playerStorage.shutdown();
		try
		{
			this.databaseConnection.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Disable authentication checks (emergency break)
	 *
	 * Idempotent: the plugin is told only when the state actually changes. enableChecks follows
	 * the same rule.
	 */
	public void disableChecks() {
		if (this.disableChecks)
		{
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
		if (!this.disableChecks)
		{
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
	 * Only MySQL and MariaDB produce a connection. Any other type is logged and yields empty. An
	 * SQLException from building the pool or from the probe also yields empty, with a stack trace
	 * only when verbose logging is on. The returned pool belongs to GSAuthPlugin and is closed in
	 * shutdown.
	 */
	private static Optional<ConnectionSource> createDBConnection(ILogger log, LanguageConfiguration lang, SharedConfiguration configuration)
	{
		try
		{
			// Set before the pooled source is created, so its logging already goes to the silent
			// backend.
			silenceOrmLiteLogger();
			return switch (configuration.getDbType())
			{
				case MySQL, MariaDB ->
				{
					var pooledCon = new JdbcPooledConnectionSource(configuration.getDbConnectionString(), configuration.getDbUser(), configuration.getDbPassword());
					try
					{
						var con = pooledCon.getReadOnlyConnection("");
						try
						{
							// Probes once so bad connection settings fail at startup, not on first
							// use.
							con.executeStatement("SELECT 1", 0);
						}
						finally
						{
							// Released even if the probe throws, so the pool never holds a leaked
							// connection.
							pooledCon.releaseConnection(con);
						}
					}
					catch (SQLException e)
					{
						// A failed probe closes the pool, and its connections, before the failure
						// is passed on.
						pooledCon.closeQuietly();
						throw e;
					}
					yield Optional.of(pooledCon);
				}
				default ->
				{
					log.error(lang.getLogDBTypeNotImplemented().replace("{type}", configuration.getDbType().name()));
					yield Optional.empty();
				}
			};
		}
		catch (SQLException e)
		{
			log.error(lang.getLogDBFailedToConnect());
			if (configuration.getVerboseLogging())
			{
				e.printStackTrace();
			}
			return Optional.empty();
		}
	}

	/**
	 * The backend factory is a static setting, so this affects all ORMLite logging in the process,
	 * and each call replaces it. Every level reports disabled and messages are dropped.
	 */
	private static void silenceOrmLiteLogger()
	{
		// silence annoying orm lite logging
		// The replacement backend reports every level as disabled and drops all messages. The only
		// output left is the stack trace of any throwable passed in, printed to standard error.
		LoggerFactory.setLogBackendFactory(className ->
				new LogBackend()
				{
					@Override
					public boolean isLevelEnabled(Level level)
					{
						return false;
					}

					@Override
					public void log(Level level, String s)
					{
					}

					@Override
					public void log(Level level, String s, Throwable throwable)
					{
						// Throwables are still printed, so ORMLite errors that carry an exception
						// remain visible.
						if (throwable != null)
						{
							throwable.printStackTrace();
						}
					}
				});
	}

}
