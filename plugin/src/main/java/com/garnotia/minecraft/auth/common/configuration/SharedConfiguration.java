package com.garnotia.minecraft.auth.common.configuration;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurateException;
import org.spongepowered.configurate.loader.HeaderMode;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/**
 * Shared logic for loading the configuration.
 *
 * Settings read from a YAML file through Configurate. Each field's initializer is the value used
 * when its key is absent. loadConfig writes those defaults back, so a new file ends up holding
 * every key.
 */
public class SharedConfiguration {

	/**
	 * The YAML file this class reads and then rewrites. Its parent directories are created on
	 * load.
	 */
	private final File file;

	/**
	 * The logger to log to.
	 */
	private final ILogger ilogger;

	/**
	 * Each protected field is the default used when its key is absent. loadValues overwrites it
	 * with the value from the file.
	 *
	 * If verbose logging is enabled.
	 */
	protected boolean verboseLog = true;

	/**
	 * If verbose logging is enabled but the user would still like to hide some of the extra spammy reminder messages.
	 */
	protected boolean verboseLogHideReminders = false;

	/**
	 * If user logins should be logged or not.
	 */
	protected boolean logUserLogins = true;

	/**
	 * If true, gs-required players will be able to send chat messages while not authenticated.
	 */
	protected boolean gsRequiredAllowChat = false;

	/**
	 * If true, gs-required players will be able to use commands while not authenticated.
	 */
	protected boolean gsRequiredAllowCommands = false;

	/**
	 * The name of the group that will block permissions for players who have not authenticated with GarnoTia.
	 */
	protected String notAuthenticatedBlockingGroup = "groupname";

	/**
	 * The amount of time a users authentication will be saved if they logout. Measured in minutes.
	 */
	protected int authenticationSaveTimer = 1;

	/**
	 * The WebHook variables
	 */
	protected String webHookUrl = "http://example.com:8001/";

	protected String webHookCert = "/etc/ssl/cert.pem";

	protected String webHookKey = "/etc/ssl/priv.pem";

	protected String apiUrl = "https://apiv2.garnotia.com/";

	/**
	 * Whether we should register command aliases or not.
	 */
	protected boolean registerAliases = false;

	protected String language = "en-US";

	protected boolean ipBasedPunishments = false;

	/**
	 * Database configuration variables.
	 */
	protected DBType dbType = DBType.MySQL;

	protected String dbConnectionString = "jdbc:mysql://localhost:3306/database_name";

	protected String dbUser = "mysqluser";

	protected String dbPassword = "mysqlpass";

	/**
	 * Onboarding configuration variables.
	 */
	protected boolean onboardingRoom = false;

	protected boolean onboardAllPlayers = false;

	/**
	 * Nothing is read here. Fields hold their initializers until loadConfig runs.
	 */
	public SharedConfiguration(final File file, final ILogger ilogger) {
		this.file = file;
		this.ilogger = ilogger;
	}

	/**
	 * Load the configuration file into a configuration path.
	 *
	 * Runs in a fixed order: create the file, load it, apply values, save. Declared final, so
	 * subclasses extend loadValues instead.
	 */
	public final void loadConfig() {
		// create the configuration file if not present
		// The file must have a parent path, since getParentFile() returns null for a bare name.
		// mkdirs returns false without error when the directories already exist.
		file.getParentFile().mkdirs();
		// createNewFile returns false without error when the file already exists, so an existing
		// config is kept. A failure here is only logged, and loading still goes ahead.
		try {
			// Does nothing if the file exists, so user edits are kept. A newly created empty file
			// loads as an empty root, and every key falls back to its default.
			file.createNewFile();
		} catch (IOException e) {
			ilogger.error("Error while creating the config file: " + e.getLocalizedMessage());
		}

		//YAML Configuration
		// Uses three-space block style. PRESERVE keeps an existing header comment when the file is
		// saved.
		final YamlConfigurationLoader.Builder builder = YamlConfigurationLoader.builder()
				.indent(3)
				.file(this.file)
				.nodeStyle(NodeStyle.BLOCK)
				.headerMode(HeaderMode.PRESERVE);

		// With defaults copied, each getX fallback is written into the node when its key is
		// missing. The save below therefore fills the file with every absent key and its default
		// value.
		builder.defaultOptions(opts -> opts.shouldCopyDefaults(true));

		final YamlConfigurationLoader loader = builder.build();

		final CommentedConfigurationNode root;

		//Load configuration
		try {
			// A newly created empty file loads as an empty root, so every setting keeps its field
			// default.
			root = loader.load();
		} catch (IOException e) {
			ilogger.error("An error occurred while loading this configuration: " + e.getMessage());
			if (e.getCause() != null) {
				e.getCause().printStackTrace();
			}
			// On a load failure the fields keep their defaults and nothing is saved, so the
			// unreadable file is left untouched.
			return;
		}


		//Deserialize values
		loadValues(root);

		//Save configuration
		try {
			// Saving after loadValues writes out the copied defaults and the comments added by
			// commentIfAbsent. HeaderMode.PRESERVE keeps the file's existing header.
			loader.save(root);
		} catch (ConfigurateException ex) {
			ilogger.error("Failed to add config defaults: Failed to save config: " + ex.getLocalizedMessage());
		}
	}

	/**
	 * Reads each setting, using the current field value as the fallback. An exception stops
	 * reading at that point: later settings keep their defaults, and the error is only printed.
	 */
	protected void loadValues(CommentedConfigurationNode root) {
		try {

			// commentIfAbsent leaves an existing comment untouched, so comments edited in the file
			// survive each save.
			//This enables verbose outputs in console and logs, useful for debugging purposes. Set to false to reduce spam.
			verboseLog = root.node("verbose-logging")
					.commentIfAbsent("This enables verbose outputs in console and logs, useful for debugging purposes. Set to false to reduce spam.")
					.getBoolean(verboseLog);

			//If verbose-logging is true, you can set this to hide some of the extra spammy reminder messages
			//that are sent every few minutes to players. Set to true to reduce spam.
			verboseLogHideReminders = root.node("verbose-logging-hide-reminders")
					.commentIfAbsent("If verbose-logging is true, you can set this to hide some of the extra spammy reminder messages\n" +
							"that are sent every few minutes to players. Set to true to reduce spam.")
					.getBoolean(verboseLogHideReminders);

			//If log-user-logins is true, user logins are saved by GarnoTia. Users without a GarnoTia account will not be logged.
			logUserLogins = root.node("log-user-logins")
					.commentIfAbsent("If log-user-logins is true, user logins are saved by GarnoTia. \n" +
							"Users without a GarnoTia account will not be logged.")
					.getBoolean(logUserLogins);

			//Determine whether to block chat messages from unauthenticated players if the account is required
			gsRequiredAllowChat = root.node("garnotia-required", "gs-required-allow-chat")
					.getBoolean(gsRequiredAllowChat);

			//Determine whether to block commands from unauthenticated players if the account is required
			gsRequiredAllowCommands = root.node("garnotia-required", "gs-required-allow-commands")
					.getBoolean(gsRequiredAllowCommands);

			//Whether or not a player is required to authenticate with GarnoTia, you
			//can use this list to block permissions entirely for all players who have not authenticated
			//with the GarnoTia app. Once they have authenticated, these permissions will be
			//opened for that player based on the Permission Plugin Groups you have set up.
			//This list overrides and negates these permissions no matter what group the player is
			//in until they authenticate with GarnoTia. After they authenticate the permission
			//plugin you're using will grant them as needed.
			notAuthenticatedBlockingGroup = root.node("not-authenticated", "permissions-override-group")
					.commentIfAbsent(
							"Whether or not a player is required to authenticate with GarnoTia, you\n" +
									"can use this list to block permissions entirely for all players who have not authenticated\n" +
									"with the GarnoTia app. Once they have authenticated, these permissions will be\n" +
									"opened for that player based on the Permission Plugin Groups you have set up.\n" +
									"This list overrides and negates these permissions no matter what group the player is\n" +
									"in until they authenticate with GarnoTia. After they authenticate the permission\n" +
									"plugin you're using will grant them as needed."
					)
					.getString(notAuthenticatedBlockingGroup);

			//Set this in the number of minutes you want a player to remain authenticated with
			//GarnoTia services AFTER they have logged out of the server. If they do not log in
			//within this time, they'll need to authenticate with GarnoTia the next time they log in.
			int authenticationSaveTimer = root.node("authentication", "minutes-until-reauth-needed")
					.commentIfAbsent(
							"Set this in the number of minutes you want a player to remain authenticated with\n" +
									"GarnoTia services AFTER they have logged out of the server. If they do not log in\n" +
									"within this time, they'll need to authenticate with GarnoTia the next time they log in."
					)
					.getInt(this.authenticationSaveTimer);

			// Negative minutes are rejected and the previous value kept, while zero is accepted.
			// For example, -5 logs "Invalid cache expiry -5! Using 1 instead." when the default is
			// in place.
			if (authenticationSaveTimer >= 0) {
				this.authenticationSaveTimer = authenticationSaveTimer;
			} else {
				ilogger.error("Invalid cache expiry {0}! Using {1} instead.", authenticationSaveTimer, this.authenticationSaveTimer);
			}

			// The webhook url, certificate and key are taken as plain strings, with no checks
			// here.
			webHookUrl = root.node("authentication", "webhook", "url")
					.getString(webHookUrl);

			webHookCert = root.node("authentication", "webhook", "certificate")
					.getString(webHookCert);

			webHookKey = root.node("authentication", "webhook", "private-key")
					.getString(webHookKey);

			apiUrl = root.node("authentication", "api-url")
					.commentIfAbsent("Base URL of the GarnoTia API, ending in /.")
					.getString(apiUrl);

			registerAliases = root.node("enable-command-aliases")
					.getBoolean(registerAliases);

			language = root.node("language")
					.commentIfAbsent("Language file in the lang folder, e.g. en-US for lang/en-US.yml.")
					.getString(language);

			ipBasedPunishments = root.node("ip-based-punishments")
					.commentIfAbsent("Allow IP bans (/gsbanip, /gstempbanip). Disabled by default for legal reasons.")
					.getBoolean(ipBasedPunishments);

			// The type is read as text, with the current type's name as the fallback, so a missing
			// key resolves to MySQL by default. When fromName yields nothing, dbType stays
			// unchanged and the rejected name is logged.
			final Optional<DBType> dbType = DBType.fromName(root.node("db", "type").getString(this.dbType.name()));
			if (dbType.isPresent()) {
				this.dbType = dbType.get();
			} else {
				ilogger.error("Invalid database type {0}! Using {1} instead.",
						root.node("db", "type").getString(this.dbType.name()), this.dbType.name());
			}

			dbConnectionString = root.node("db", "connection-string").getString(dbConnectionString);
			dbUser = root.node("db", "user").getString(dbUser);
			dbPassword = root.node("db", "password").getString(dbPassword);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean getVerboseLogging() {
		return verboseLog;
	}

	public boolean getVerboseLoggingHideReminders() {
		return this.verboseLogHideReminders;
	}
	public boolean isLogUserLogins() {
		return logUserLogins;
	}

	/**
	 * In minutes, and never negative after loadValues.
	 */
	public int getAuthenticationSaveTimer() {
		return authenticationSaveTimer;
	}

	public boolean isGsRequiredAllowChat() {
		return gsRequiredAllowChat;
	}

	public boolean isGsRequiredAllowCommands() {
		return gsRequiredAllowCommands;
	}

	public String getNotAuthenticatedBlockingGroup() {
		return notAuthenticatedBlockingGroup;
	}

	public String getWebHookUrl() {
		return webHookUrl;
	}

	public String getWebHookCert() {
		return webHookCert;
	}

	public String getWebHookKey() {
		return webHookKey;
	}

	public String getApiUrl() {
		return apiUrl;
	}

	public boolean isRegisterAliases() {
		return registerAliases;
	}

	public String getLanguage() {
		return language;
	}

	public boolean isIpBasedPunishments() {
		return ipBasedPunishments;
	}

	public DBType getDbType() {
		return dbType;
	}

	public String getDbConnectionString() {
		return dbConnectionString;
	}

	public String getDbUser() {
		return dbUser;
	}

	public String getDbPassword() {
		return dbPassword;
	}

	public boolean isOnboardingRoomEnabled() {
		return this.onboardingRoom;
	}

	public boolean forceOnboardAllPlayers() {
		return this.onboardAllPlayers;
	}
}
