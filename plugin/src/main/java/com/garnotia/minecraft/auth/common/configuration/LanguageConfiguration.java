/*
 * Holds every chat and log message template as a mutable string field, starting from built-in text
 * and overridden from a YAML file. loadConfig runs a fixed cycle: it makes sure the file and its
 * folders exist, loads the YAML tree through Configurate, hands the root node to loadValues, and
 * saves the tree back so that absent keys appear in the file. loadValues reads each template by a
 * fixed key path, using the field's current value as the fallback. Its last step rebuilds the
 * category-to-name EnumMap from the categories section. The getters return whatever the most
 * recent load left in the fields, and no placeholder is filled in here.
 */
package com.garnotia.minecraft.auth.common.configuration;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.api.Category;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurateException;
import org.spongepowered.configurate.loader.HeaderMode;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/**
 * Holds every player-facing and log message template. Each field starts with its built-in text and
 * is replaced by the matching YAML key when loadConfig runs. Placeholders in braces such as
 * {player} or {until} are not filled in here; callers substitute them, as the category warning
 * does with String.replace. Tags such as <red> are stored verbatim.
 */
public class LanguageConfiguration {
	/**
	 * Path of the YAML file. loadConfig creates it and its parent folders when they are absent and
	 * rewrites it on each load that parses, so the same file is both input and output.
	 */
	private final File file;
	/**
	 * Receives the plain messages from creating, loading and saving the file, plus the
	 * per-category missing-name warnings. Stack traces do not go through it; they go to standard
	 * error.
	 */
	private final ILogger ilogger;
	
	// Plugin
	protected String pluginPrefix = "[GSAuth] ";
	
	// Command
	protected String commandAuthDisabled = "Authentication disabled! Locally stored ban, mute, and report data still used.";
	/**
	 * Read from command.auth-enabled. It has no placeholder, so it needs no substitution before
	 * use.
	 */
	protected String commandAuthEnabled = "Authentication enabled!";
	protected String commandInvalidCategory = "<red>Invalid category!";
	/**
	 * Read from command.ip-punishments-disabled. Its getter sits apart from the others, just after
	 * loadConfig, but returns the field like every other getter.
	 */
	protected String commandIpPunishmentsDisabled = "<red>For legal reasons, this feature is disabled by default. Please enable it in GSBans config.yml";
	protected String commandNoReason = "<red>No reason provided!";
	protected String commandNoPermission = "<red>You are not permitted to use this command!";
	/**
	 * The three permanent-punishment refusals are read from permban-no-permission,
	 * permipban-no-permission and permmute-no-permission, where the key joins "perm" and the
	 * action into one word.
	 */
	protected String commandPermBanNoPermission = "<red>You are not permitted to permanently ban players! Please specify the duration.";
	protected String commandPermIpBanNoPermission = "<red>You are not permitted to permanently IP-ban players! Please specify the duration.";
	protected String commandPermMuteNoPermission = "<red>You are not permitted to permanently mute players! Please specify the duration.";
	/**
	 * Carries one {player} placeholder. A single String.replace("{player}", name) on this template
	 * is enough, because replace changes every occurrence.
	 */
	protected String commandIpBanNoAddress = "<red>Unable to IP-ban {player}. The last time they joined the server this feature was disabled. Banning their username...";
	protected String commandConsoleOnly = "<red>This command must be run from console!";
	/**
	 * Read from command.player-now-banned and takes only {player}, while the temporary variant
	 * below also needs {until}.
	 */
	protected String commandPlayerNowBanned = "Player {player} is now permanently banned!";
	/**
	 * With {player} = "abc" and {until} = "tomorrow", two replace calls turn the default into
	 * "Player abc is now temporary banned until tomorrow".
	 */
	protected String commandPlayerNowTempBanned = "Player {player} is now temporary banned until {until}";
	protected String commandPlayerAlreadyBanned = "<red>Player {player} is already banned!";
	protected String commandPlayerNowIpBanned = "Player {player} is now permanently IP-banned!";
	/**
	 * IP counterpart of the temporary-ban text, read from command.player-now-iptempbanned. It
	 * takes the same {player} and {until} pair.
	 */
	protected String commandPlayerNowIpTempBanned = "Player {player} is now temporary IP-banned until {until}";
	protected String commandPlayerAlreadyIpBanned = "<red>Player {player} is already IP-banned!";
	/**
	 * The default wraps {integration} in single quotes, so the substituted name appears quoted in
	 * the message.
	 */
	protected String commandIntegrationNotFound = "<red>Integration '{integration}' not loaded/found!";
	/**
	 * {integration} appears twice, and one replace call fills both spots. With {records} = "12"
	 * and integration "abc", the default reads "12 records imported from abc. Uninstall abc to
	 * prevent potential conflicts."
	 */
	protected String commandIntegrationImported = "<red>{records} records imported from {integration}. Uninstall {integration} to prevent potential conflicts.";
	protected String commandKicked = "Player {player} kicked!";
	protected String commandNotOnline = "<red>Player {player} is not online!";
	protected String commandPlayerNotFound = "<red>Could not find a player by that name!";
	/**
	 * Unlike the nearby failure texts, neither this text nor linking-started begins with <red> in
	 * its default, and neither takes a placeholder.
	 */
	protected String commandAlreadyLinked = "Already linked";
	protected String commandLinkingStarted = "Account linking process started";
	protected String commandPlayerNowTempMuted = "Player {player} is now temporary muted until {until}";
	protected String commandPlayerNowMutedPermanently = "Player {player} is now muted permanently!";
	protected String commandReloaded = "Reloaded!";
	/**
	 * No placeholder, so the value that failed the check is not part of the message.
	 */
	protected String commandPageNumberPositive = "<red>The page parameter has to be a positive number!";
	protected String commandNoReportsServer = "<red>No reports found on this server!";
	/**
	 * The five per-player "no ... found" texts for reports, bans, warns, kicks and mutes each take
	 * only {player}. They are read from keys of the form no-<type>-player.
	 */
	protected String commandNoReportsPlayer = "<red>No reports found for {player}!";
	protected String commandNoBansPlayer = "<red>No bans found for {player}!";
	protected String commandNoWarnsPlayer = "<red>No warns found for {player}!";
	protected String commandNoKicksPlayer = "<red>No kicks found for {player}!";
	protected String commandNoMutesPlayer = "<red>No mutes found for {player}!";
	protected String commandPlayerNowUnbanned = "Player {player} is now unbanned!";
	protected String commandPlayerNotBanned = "<red>Player {player} is not banned!";
	/**
	 * The command name is plain text inside the template. An existing file keeps its own wording,
	 * because the save only adds keys that are absent.
	 */
	protected String commandPlayerNotBannedButIpBanned = "<red>Player {player} is IP-banned! Please use the /gsunbanip command";
	protected String commandPlayerNowIpUnbanned = "Player {player} is now IP-unbanned!";
	protected String commandPlayerNotIpBanned = "<red>Player {player} is not IP-banned!";
	protected String commandPlayerNotIpBannedButBanned = "<red>Player {player} is not IP-banned, they were a regular ban! Please use the /gsunban command";
	protected String commandPlayerNowUnmuted = "Player {player} is now unmuted!";
	protected String commandPlayerNotMuted = "<red>Player {player} is not muted!";
	protected String commandPlayerNowWarned = "Player {player} is now warned!";
	/**
	 * Page headers take {page} and {pagecount}. For page 2 of 5, the default renders as "Server
	 * Report History: Page 2/5".
	 */
	protected String commandReportHistoryHeader = "Server Report History: Page {page}/{pagecount}";
	/**
	 * The per-player list headers that follow add {player} to the same {page}/{pagecount} pair.
	 */
	protected String commandReportListHeader = "Player Report List for {player}: Page {page}/{pagecount}";
	protected String commandBanListHeader = "Player Ban List for {player}: Page {page}/{pagecount}";
	protected String commandWarnListHeader = "Player Warn List for {player}: Page {page}/{pagecount}";
	protected String commandKickListHeader = "Player Kick List for {player}: Page {page}/{pagecount}";
	protected String commandMuteListHeader = "Player Mute List for {player}: Page {page}/{pagecount}";
	protected String commandInternalError = "An internal error occurred";
	protected String commandCheckNone = "<red>Unable to detect any ALT for {player}";
	/**
	 * Takes two placeholders in parentheses at its end, {gsalts_perm} and {ipalts_perm}. Nothing
	 * in this class supplies their values.
	 */
	protected String commandCheckNoDisplayPerm = "<red>You don't have the permission to see any ALT type. ({gsalts_perm} and {ipalts_perm})";
	/**
	 * Both ALT headers take {player} and {count}. The two variants differ only in wording and in
	 * key, check-header-gs versus check-header-ip.
	 */
	protected String commandCheckHeaderGS = "{player}'s ALTs by GS ({count} total):";
	protected String commandCheckHeaderIP = "{player}'s ALTs by IP ({count} total):";
	protected String commandCheckEntry = "{id}. {alt_name}";
	/**
	 * Adds {age_group} and {age_confidence} to the plain entry. With {id} = "1" and {alt_name} =
	 * "abc", the plain entry above renders as "1. abc".
	 */
	protected String commandCheckEntryAge = "{id}. {alt_name} | Age: {age_group} | Age confidence: {age_confidence}";
	/**
	 * Read from command.forward-no-players and takes no placeholder.
	 */
	protected String commandForwardNoPlayers = "Unable to forward this command to the proxy, there must be at least one player online";
	protected String commandForwarded = "Attempting to send to proxy console. See proxy logs for confirmation. It is HIGHLY recommended to run these commands in-game or via the proxy console.";
	
	// Logging - Player
	protected String logPlayerJoinedFirstTime = "Player {player} has joined for the first time.";
	/**
	 * The two account-status join texts are read from joined-has-garnotia and
	 * joined-does-not-have-garnotia, and each takes {player}.
	 */
	protected String logPlayerJoinedHasGarnotia = "Player {player} has joined, has a GarnoTia account!";
	protected String logPlayerJoinedDoesNotHaveGarnotia = "Player {player} does not have a connected GarnoTia account!";
	protected String logPlayerLinkSuccessful = "Player {player} has successfully linked their account to the server";
	protected String logPlayerLinkFailed = "Player {player} has failed to link their account to the server";
	protected String logPlayerLinkError = "Error while handling invite for player {player}!";
	protected String logPlayerAuthSuccessful = "Player {player} has successfully authenticated with GarnoTia account";
	protected String logPlayerAuthFailed = "Player {player} failed to authenticate with GarnoTia account";
	protected String logPlayerAuthError = "Error while handling verify for player {player}!";
	/**
	 * The mention of messages.yml is plain text in the template. This class neither reads nor
	 * writes that file.
	 */
	protected String logPlayerStillNotAuthed = "Player {player} is still not authenticated. Sending Reminder Message if one is set in messages.yml.";
	/**
	 * {groups} is a single placeholder. How a list of groups is joined into it is left to the code
	 * that fills it.
	 */
	protected String logPlayerAddingRequiredGroups = "Removing all groups from {player} and adding the required groups: {groups}";
	protected String logPlayerRemovingRequiredGroups = "Restoring all groups of {player} and removing the required groups: {groups}";
	protected String logPlayerAddingNotAuthedGroup = "Adding the not-authed group to {player}";
	protected String logPlayerRemovingNotAuthedGroup = "Removing the not-authed group from {player}";
	
	// Logging - Database
	protected String logDBTypeNotImplemented = "Failed to establish a connection with the database: Database type {type} not fully implemented!";
	protected String logDBFailedToConnect = "Failed to establish a connection with the database. Did you set it up in the config.yml?";
	protected String logDBFailedFixup = "Failed to fixup old database layout";
	protected String logDBFailedMigration = "Error while executing migration {migration}";
	protected String logDBExecutingMigration = "Executing migration {migration}";
	protected String logDBFixup = "Fixing old database layout with migration {migration}";
	
	// Logging - Integration
	protected String logIntegrationLoaded = "Loaded {integration} integration";
	/**
	 * Each integration log text takes only {integration}. They all sit under log.integration, with
	 * keys such as shutdown-failed, dispatch-ban-failed and import-bans-failed.
	 */
	protected String logIntegrationShutdownFailed = "Error while shutting down {integration} integration";
	protected String logIntegrationDispatchBanFailed = "Error while dispatching ban to {integration} integration";
	protected String logIntegrationDispatchUnbanFailed = "Error while dispatching unban to {integration} integration";
	protected String logIntegrationDispatchMuteFailed = "Error while dispatching mute to {integration} integration";
	protected String logIntegrationDispatchUnmuteFailed = "Error while dispatching unmute to {integration} integration";
	protected String logIntegrationDispatchWarningFailed = "Error while dispatching warning to {integration} integration";
	protected String logIntegrationDispatchKickFailed = "Error while dispatching kick to {integration} integration";
	protected String logIntegrationImportBansFailed = "Error while importing bans from {integration}!";
	protected String logIntegrationImportMutesFailed = "Error while importing mutes from {integration}!";
	protected String logIntegrationImportWarningsFailed = "Error while importing warnings from {integration}!";
	protected String logIntegrationImportKicksFailed = "Error while importing kicks from {integration}!";
	
	// Logging - Permissions
	protected String logPermissionUsingPlugin = "Using {plugin} for permissions";
	protected String logPermissionNoPluginFound = "Could not find a supported permissions plugin";
	/**
	 * Takes {group}, which the default wraps in single quotes.
	 */
	protected String logPermissionOverrideGroupNotFound = "Cannot find permissions override group '{group}'! Change this in config.yml or create the group in your permissions manager.";
	/**
	 * Both user-groups texts end with {exception} after a colon. They are read from
	 * usergroups-file-failed and usergroups-save-failed.
	 */
	protected String logPermissionUserGroupsFileFailed = "Error while creating the user groups file: {exception}";
	protected String logPermissionUserGroupsSaveFailed = "Failed to save user groups: {exception}";
	/**
	 * The backticks around {permission} and /server are literal characters and stay in the
	 * message.
	 */
	protected String logPermissionServerNotBlocked = "You have not blocked the `{permission}` permission for players required to use GarnoTia, so players can run `/server` commands";
	
	// Logging - Webhook
	protected String logWebhookError = "Error while handling webhook: {exception}. Data {data}";
	/**
	 * {port} appears in both started and start-failed. In start-failed it is followed by
	 * {exception}, separated only by a space.
	 */
	protected String logWebhookStarted = "Started webhook server on port {port}";
	protected String logWebhookStartFailed = "Failed to start webhook server on port {port} {exception}";
	protected String logWebhookTLSInit = "Initing TLS for webhook";
	/**
	 * Neither TLS failure text takes a placeholder, so the underlying error does not appear in
	 * these messages.
	 */
	protected String logWebhookTLSFileFailed = "Failed to init TLS for webhook! The TLS certificate or private key cannot be accessed. Did you set it up properly in the config.yml? Also, ensure the certificate and file have appropriate file access permissions.";
	protected String logWebhookTLSOtherFailed = "Failed to init TLS for webhook! Did you set it up properly in the config.yml?";
	
	// Logging - Key Manager
	protected String logKeyManagerLoadFailed = "KeyManager: Failed to load keys: {exception}";
	/**
	 * The "KeyManager: " prefix is part of each template's text, not added by code, so editing the
	 * file can remove it.
	 */
	protected String logKeyManagerImporting = "KeyManager: Importing keys";
	protected String logKeyManagerImportFailed = "KeyManager: Failed to import keys: {exception}";
	protected String logKeyManagerLoadingKeys = "KeyManager: Loading keys";
	
	// Logging - Plugin
	protected String logPluginInitFailed = "Failed to initialize Plugin! Look for problems above.";
	protected String logPluginShutdown = "Shutting down...";
	protected String logPluginLoadedStandalone = "GSAuth Plugin loaded in single server / standalone mode.";
	protected String logPluginLoadedWithProxy = "GSAuth Plugin loaded in server network / proxy mode.";
	/**
	 * loadValues itself uses this template, replacing only {category}. If the file's version drops
	 * that placeholder, replace finds nothing and the warning prints the template unchanged.
	 */
	protected String logCategoryNameMissing = "The name of the category '{category}' is missing from the language file";
	/**
	 * Takes {left} and {right}. The category step in loadValues never compares names, so nothing
	 * in this class uses this template.
	 */
	protected String logCategoryNameDuplicate = "The names of the categories '{left}' and '{right}' are equals. Category names must be unique! Please update your language file. Using the default value for '{right}'";
	/**
	 * Mentions keyinput.txt only as text. This class does not read that file.
	 */
	protected String logMissingApiKeyOrGuildId = "GSAuth Plugin is installed and using local data but NOT active with the service! Please put your API Key AND Guild ID in keyinput.txt and restart the server.";
	protected String logApiConnectionSuccessful = "Connection to API successful";
	/**
	 * With {count} = "3", the default renders as "Submitted 3 reports to the API". The failure
	 * text below takes the same placeholder.
	 */
	protected String logReportsSubmitted = "Submitted {count} reports to the API";
	protected String logReportsSubmitFailed = "Failed to submit {count} reports to the API";
	
	// Snippets
	protected String snipPlayername = "player name";
	/**
	 * The snippets are short words or phrases with no placeholders. Each is read from its own key
	 * under the snip section.
	 */
	protected String snipCategory = "category";
	protected String snipReason = "reason";
	protected String snipIntegration = "integration";
	protected String snipBy = "by";
	
	/**
	 * This map is empty until loadValues reaches the category step. Until then, and after a load
	 * that fails before that step, getCategoryLocalizedName falls back to each category's id.
	 */
	protected Map<Category, String> categoryToName = new EnumMap<>(Category.class);
	
	/**
	 * The constructor reads nothing; fields hold their built-in text until loadConfig is called.
	 */
	public LanguageConfiguration(File file, ILogger ilogger) {
		// There is no null check here. A null file only fails later, when loadConfig calls
		// getParentFile on it.
		this.file = file;
		// Kept for loadConfig and loadValues. The constructor itself logs nothing.
		this.ilogger = ilogger;
	}
	
	/**
	 * Creates the file if needed, loads it, overrides the fields through loadValues, and saves the
	 * file back with any missing keys added. It is final so this sequence stays fixed, and
	 * subclasses hook in through loadValues. Calling it again reloads.
	 */
	public final void loadConfig() {
		// The path must have a parent directory, since getParentFile() returns null for a bare
		// file name and this call would then throw. The result of mkdirs is not checked; if it
		// fails, createNewFile throws and the error is logged below.
		file.getParentFile().mkdirs();
		// createNewFile returns false when the file already exists. The result is ignored because
		// either outcome leaves a file to load.
		try {
			// This leaves an existing file untouched and only creates an empty one when absent. An
			// empty file loads with no values, so every default applies and the save writes them
			// all out.
			file.createNewFile();
		} catch (IOException e) {
			// A creation failure is only logged; loading is still attempted.
			ilogger.error("Error while creating the language file: " + e.getLocalizedMessage());
		}
		// Block style with a three-space indent sets the layout of the saved file. PRESERVE
		// carries the file's header comment through the save below.
		final YamlConfigurationLoader.Builder builder = YamlConfigurationLoader.builder()
				.indent(3)
				.file(file)
				.nodeStyle(NodeStyle.BLOCK)
				.headerMode(HeaderMode.PRESERVE);
		// With copy-defaults on, each getString(default) in loadValues that finds no value writes
		// that default into the node tree. That is how the save below adds every missing key to
		// the file; without it the file would only ever hold what the user wrote. The category
		// lookup calls getString() with no default, so missing category names are never written
		// back.
		builder.defaultOptions(opts -> opts.shouldCopyDefaults(true));
		// A new loader is built on each loadConfig call, so the only thing carried over from an
		// earlier load is the field values.
		final YamlConfigurationLoader loader = builder.build();
		// Declared before the try so it is still in scope afterwards. The return in the catch lets
		// the compiler treat it as assigned past that point.
		final CommentedConfigurationNode root;
		try {
			// The whole tree is read into memory here. The key lookups in loadValues then work on
			// this tree, not on the file.
			root = loader.load();
		} catch (IOException e) {
			// getLocalizedMessage can return null, in which case string concatenation logs the
			// word "null" after the colon.
			ilogger.error("An error occurred while loading the language file: " + e.getLocalizedMessage());
			// Only the cause's stack trace is printed, to standard error. An exception without a
			// cause leaves just the logged message.
			if (e.getCause() != null) {
				e.getCause().printStackTrace();
			}
			// Returning here skips both loadValues and the save. The fields keep their current
			// values, and a file that failed to parse is not overwritten with defaults.
			return;
		}
		// This must run before the save, because the defaults it copies into root are what the
		// save adds to the file.
		loadValues(root);
		// The save is attempted even when loadValues caught an exception partway through, because
		// loadValues never rethrows.
		try {
			// Saving rewrites the whole file from the loaded tree, including keys loadValues never
			// reads.
			loader.save(root);
		} catch (ConfigurateException ex) {
			// A failed save leaves the loaded values in effect; the file just lacks the added
			// defaults.
			ilogger.error("Failed to add config defaults: Failed to save the language file: " + ex.getLocalizedMessage());
		}
	}
	
	/**
	 * Returns the text read from command.reloaded or its default. It has no placeholder to fill.
	 */
	public String getCommandReloaded() {
		return commandReloaded;
	}
	
	/**
	 * Returns the current value of the IP-punishments text. It has no placeholder to fill.
	 */
	public String getCommandIpPunishmentsDisabled() {
		return commandIpPunishmentsDisabled;
	}
	
	/**
	 * Each field is passed as its own default, so a key missing from the file keeps whatever the
	 * field holds now. That is the built-in text on the first load, but the previously loaded text
	 * on a reload. Removing a key and reloading therefore keeps the old text and writes it back,
	 * not the built-in one. The key paths are the file format: renaming one makes existing files
	 * fall back to the default under the new path, while the old key stays in the file unread.
	 */
	protected void loadValues(CommentedConfigurationNode root) {
		// One try covers every read in the method. A single failing lookup therefore skips all
		// reads after it, not just its own key.
		try {
			// The default ends in a space. When the key is missing, the value written back through
			// copy-defaults includes that trailing space.
			pluginPrefix = root.node("plugin", "prefix").getString(pluginPrefix);
			// Each command text sits one level under the command section. The node path
			// ("command", "auth-disabled") is the key auth-disabled nested inside command.
			commandAuthDisabled = root.node("command", "auth-disabled").getString(commandAuthDisabled);
			commandAuthEnabled = root.node("command", "auth-enabled").getString(commandAuthEnabled);
			commandInvalidCategory = root.node("command", "invalid-category").getString(commandInvalidCategory);
			commandIpPunishmentsDisabled = root.node("command", "ip-punishments-disabled").getString(commandIpPunishmentsDisabled);
			commandNoReason = root.node("command", "no-reason").getString(commandNoReason);
			commandNoPermission = root.node("command", "no-permission").getString(commandNoPermission);
			commandPermBanNoPermission = root.node("command", "permban-no-permission").getString(commandPermBanNoPermission);
			commandPermIpBanNoPermission = root.node("command", "permipban-no-permission").getString(commandPermIpBanNoPermission);
			commandPermMuteNoPermission = root.node("command", "permmute-no-permission").getString(commandPermMuteNoPermission);
			commandIpBanNoAddress = root.node("command", "ipban-no-address").getString(commandIpBanNoAddress);
			// The key name differs from the field name, and the key is what existing files use.
			commandConsoleOnly = root.node("command", "not-in-console").getString(commandConsoleOnly);
			commandPlayerNowBanned = root.node("command", "player-now-banned").getString(commandPlayerNowBanned);
			commandPlayerNowTempBanned = root.node("command", "player-now-tempbanned").getString(commandPlayerNowTempBanned);
			commandPlayerAlreadyBanned = root.node("command", "player-already-banned").getString(commandPlayerAlreadyBanned);
			commandPlayerNowIpBanned = root.node("command", "player-now-ipbanned").getString(commandPlayerNowIpBanned);
			commandPlayerNowIpTempBanned = root.node("command", "player-now-iptempbanned").getString(commandPlayerNowIpTempBanned);
			commandPlayerAlreadyIpBanned = root.node("command", "player-already-ipbanned").getString(commandPlayerAlreadyIpBanned);
			commandIntegrationNotFound = root.node("command", "integration-not-found").getString(commandIntegrationNotFound);
			commandIntegrationImported = root.node("command", "integration-imported").getString(commandIntegrationImported);
			commandKicked = root.node("command", "kicked").getString(commandKicked);
			commandNotOnline = root.node("command", "not-online").getString(commandNotOnline);
			commandPlayerNotFound = root.node("command", "player-not-found").getString(commandPlayerNotFound);
			commandAlreadyLinked = root.node("command", "already-linked").getString(commandAlreadyLinked);
			commandLinkingStarted = root.node("command", "linking-started").getString(commandLinkingStarted);
			commandPlayerNowTempMuted = root.node("command", "player-now-tempmuted").getString(commandPlayerNowTempMuted);
			commandPlayerNowMutedPermanently = root.node("command", "player-now-muted-permanently").getString(commandPlayerNowMutedPermanently);
			commandReloaded = root.node("command", "reloaded").getString(commandReloaded);
			commandPageNumberPositive = root.node("command", "page-number-positive").getString(commandPageNumberPositive);
			commandNoReportsServer = root.node("command", "no-reports-server").getString(commandNoReportsServer);
			commandNoReportsPlayer = root.node("command", "no-reports-player").getString(commandNoReportsPlayer);
			commandNoBansPlayer = root.node("command", "no-bans-player").getString(commandNoBansPlayer);
			commandNoWarnsPlayer = root.node("command", "no-warns-player").getString(commandNoWarnsPlayer);
			commandNoKicksPlayer = root.node("command", "no-kicks-player").getString(commandNoKicksPlayer);
			commandNoMutesPlayer = root.node("command", "no-mutes-player").getString(commandNoMutesPlayer);
			commandPlayerNowUnbanned = root.node("command", "player-now-unbanned").getString(commandPlayerNowUnbanned);
			commandPlayerNotBanned = root.node("command", "player-not-banned").getString(commandPlayerNotBanned);
			commandPlayerNotBannedButIpBanned = root.node("command", "player-not-banned-but-ipbanned").getString(commandPlayerNotBannedButIpBanned);
			commandPlayerNowIpUnbanned = root.node("command", "player-now-ipunbanned").getString(commandPlayerNowIpUnbanned);
			commandPlayerNotIpBanned = root.node("command", "player-not-ipbanned").getString(commandPlayerNotIpBanned);
			commandPlayerNotIpBannedButBanned = root.node("command", "player-not-ipbanned-but-banned").getString(commandPlayerNotIpBannedButBanned);
			commandPlayerNowUnmuted = root.node("command", "player-now-unmuted").getString(commandPlayerNowUnmuted);
			commandPlayerNotMuted = root.node("command", "player-not-muted").getString(commandPlayerNotMuted);
			commandPlayerNowWarned = root.node("command", "player-now-warned").getString(commandPlayerNowWarned);
			commandReportHistoryHeader = root.node("command", "report-history-header").getString(commandReportHistoryHeader);
			commandReportListHeader = root.node("command", "report-list-header").getString(commandReportListHeader);
			commandBanListHeader = root.node("command", "ban-list-header").getString(commandBanListHeader);
			commandWarnListHeader = root.node("command", "warn-list-header").getString(commandWarnListHeader);
			commandKickListHeader = root.node("command", "kick-list-header").getString(commandKickListHeader);
			commandMuteListHeader = root.node("command", "mute-list-header").getString(commandMuteListHeader);
			commandInternalError = root.node("command", "internal-error").getString(commandInternalError);
			commandCheckNone = root.node("command", "check-none").getString(commandCheckNone);
			commandCheckNoDisplayPerm = root.node("command", "check-no-display-perm").getString(commandCheckNoDisplayPerm);
			commandCheckHeaderGS = root.node("command", "check-header-gs").getString(commandCheckHeaderGS);
			commandCheckHeaderIP = root.node("command", "check-header-ip").getString(commandCheckHeaderIP);
			commandCheckEntry = root.node("command", "check-entry").getString(commandCheckEntry);
			commandCheckEntryAge = root.node("command", "check-entry-age").getString(commandCheckEntryAge);
			commandForwardNoPlayers = root.node("command", "forward-no-players").getString(commandForwardNoPlayers);
			// This value is stored under "forward-success", a key that does not match the field
			// name.
			commandForwarded = root.node("command", "forward-success").getString(commandForwarded);
			
			// Log texts use three-level paths. ("log", "player", "joined-first-time") is the key
			// joined-first-time inside player, inside log.
			logPlayerJoinedFirstTime = root.node("log", "player", "joined-first-time").getString(logPlayerJoinedFirstTime);
			logPlayerJoinedHasGarnotia = root.node("log", "player", "joined-has-garnotia").getString(logPlayerJoinedHasGarnotia);
			logPlayerJoinedDoesNotHaveGarnotia = root.node("log", "player", "joined-does-not-have-garnotia").getString(logPlayerJoinedDoesNotHaveGarnotia);
			logPlayerLinkSuccessful = root.node("log", "player", "link-successful").getString(logPlayerLinkSuccessful);
			logPlayerLinkFailed = root.node("log", "player", "link-failed").getString(logPlayerLinkFailed);
			logPlayerLinkError = root.node("log", "player", "link-error").getString(logPlayerLinkError);
			logPlayerAuthSuccessful = root.node("log", "player", "auth-successful").getString(logPlayerAuthSuccessful);
			logPlayerAuthFailed = root.node("log", "player", "auth-failed").getString(logPlayerAuthFailed);
			logPlayerAuthError = root.node("log", "player", "auth-error").getString(logPlayerAuthError);
			logPlayerStillNotAuthed = root.node("log", "player", "still-not-authed").getString(logPlayerStillNotAuthed);
			// Both group messages use keys ending in "-perms", not "-groups".
			logPlayerAddingRequiredGroups = root.node("log", "player", "adding-required-perms").getString(logPlayerAddingRequiredGroups);
			logPlayerRemovingRequiredGroups = root.node("log", "player", "removing-required-perms").getString(logPlayerRemovingRequiredGroups);
			logPlayerAddingNotAuthedGroup = root.node("log", "player", "adding-not-authed-group").getString(logPlayerAddingNotAuthedGroup);
			logPlayerRemovingNotAuthedGroup = root.node("log", "player", "removing-not-authed-group").getString(logPlayerRemovingNotAuthedGroup);
			
			// The database texts are grouped under log.db. Their key names drop the "DB" part of
			// the field names.
			logDBTypeNotImplemented = root.node("log", "db", "type-not-implemented").getString(logDBTypeNotImplemented);
			logDBFailedToConnect = root.node("log", "db", "failed-to-connect").getString(logDBFailedToConnect);
			logDBFailedFixup = root.node("log", "db", "failed-fixup").getString(logDBFailedFixup);
			logDBFailedMigration = root.node("log", "db", "failed-migration").getString(logDBFailedMigration);
			logDBExecutingMigration = root.node("log", "db", "executing-migration").getString(logDBExecutingMigration);
			logDBFixup = root.node("log", "db", "fixup").getString(logDBFixup);
			
			// The integration texts are under log.integration. The dispatch and import keys name
			// the action in the middle, for example dispatch-kick-failed.
			logIntegrationLoaded = root.node("log", "integration", "loaded").getString(logIntegrationLoaded);
			logIntegrationShutdownFailed = root.node("log", "integration", "shutdown-failed").getString(logIntegrationShutdownFailed);
			logIntegrationDispatchBanFailed = root.node("log", "integration", "dispatch-ban-failed").getString(logIntegrationDispatchBanFailed);
			logIntegrationDispatchUnbanFailed = root.node("log", "integration", "dispatch-unban-failed").getString(logIntegrationDispatchUnbanFailed);
			logIntegrationDispatchMuteFailed = root.node("log", "integration", "dispatch-mute-failed").getString(logIntegrationDispatchMuteFailed);
			logIntegrationDispatchUnmuteFailed = root.node("log", "integration", "dispatch-unmute-failed").getString(logIntegrationDispatchUnmuteFailed);
			logIntegrationDispatchWarningFailed = root.node("log", "integration", "dispatch-warning-failed").getString(logIntegrationDispatchWarningFailed);
			logIntegrationDispatchKickFailed = root.node("log", "integration", "dispatch-kick-failed").getString(logIntegrationDispatchKickFailed);
			logIntegrationImportBansFailed = root.node("log", "integration", "import-bans-failed").getString(logIntegrationImportBansFailed);
			logIntegrationImportMutesFailed = root.node("log", "integration", "import-mutes-failed").getString(logIntegrationImportMutesFailed);
			logIntegrationImportWarningsFailed = root.node("log", "integration", "import-warnings-failed").getString(logIntegrationImportWarningsFailed);
			logIntegrationImportKicksFailed = root.node("log", "integration", "import-kicks-failed").getString(logIntegrationImportKicksFailed);
			
			// The permission texts are under log.permission. "usergroups" is written as one word
			// in the keys below.
			logPermissionUsingPlugin = root.node("log", "permission", "using-plugin").getString(logPermissionUsingPlugin);
			logPermissionNoPluginFound = root.node("log", "permission", "no-plugin-found").getString(logPermissionNoPluginFound);
			logPermissionOverrideGroupNotFound = root.node("log", "permission", "override-group-not-found").getString(logPermissionOverrideGroupNotFound);
			logPermissionUserGroupsFileFailed = root.node("log", "permission", "usergroups-file-failed").getString(logPermissionUserGroupsFileFailed);
			logPermissionUserGroupsSaveFailed = root.node("log", "permission", "usergroups-save-failed").getString(logPermissionUserGroupsSaveFailed);
			logPermissionServerNotBlocked = root.node("log", "permission", "server-not-blocked").getString(logPermissionServerNotBlocked);
			
			// The webhook texts are under log.webhook, and the TLS keys are spelled in lowercase.
			logWebhookError = root.node("log", "webhook", "error").getString(logWebhookError);
			logWebhookStarted = root.node("log", "webhook", "started").getString(logWebhookStarted);
			logWebhookStartFailed = root.node("log", "webhook", "start-failed").getString(logWebhookStartFailed);
			logWebhookTLSInit = root.node("log", "webhook", "tls-init").getString(logWebhookTLSInit);
			logWebhookTLSFileFailed = root.node("log", "webhook", "tls-file-failed").getString(logWebhookTLSFileFailed);
			logWebhookTLSOtherFailed = root.node("log", "webhook", "tls-other-failed").getString(logWebhookTLSOtherFailed);
			
			// "keymanager" is a single lowercase word in these paths.
			logKeyManagerLoadFailed = root.node("log", "keymanager", "load-failed").getString(logKeyManagerLoadFailed);
			logKeyManagerImporting = root.node("log", "keymanager", "importing").getString(logKeyManagerImporting);
			logKeyManagerImportFailed = root.node("log", "keymanager", "import-failed").getString(logKeyManagerImportFailed);
			logKeyManagerLoadingKeys = root.node("log", "keymanager", "loading-keys").getString(logKeyManagerLoadingKeys);
			
			// The plugin lifecycle texts are under log.plugin. The two category texts that follow
			// have their own log.category section.
			logPluginInitFailed = root.node("log", "plugin", "init-failed").getString(logPluginInitFailed);
			logPluginShutdown = root.node("log", "plugin", "shutdown").getString(logPluginShutdown);
			logPluginLoadedStandalone = root.node("log", "plugin", "loaded-standalone").getString(logPluginLoadedStandalone);
			logPluginLoadedWithProxy = root.node("log", "plugin", "loaded-with-proxy").getString(logPluginLoadedWithProxy);
			logCategoryNameMissing = root.node("log", "category", "name-missing").getString(logCategoryNameMissing);
			logCategoryNameDuplicate = root.node("log", "category", "name-duplicate").getString(logCategoryNameDuplicate);
			// These four keys sit directly under "log", not in a subsection.
			logMissingApiKeyOrGuildId = root.node("log", "missing-apikey").getString(logMissingApiKeyOrGuildId);
			logApiConnectionSuccessful = root.node("log", "api-connection-successful").getString(logApiConnectionSuccessful);
			logReportsSubmitted = root.node("log", "reports-submitted").getString(logReportsSubmitted);
			logReportsSubmitFailed = root.node("log", "reports-submit-failed").getString(logReportsSubmitFailed);
			
			// The key for snipPlayername is hyphenated as player-name. The other snippet keys
			// match their field suffix.
			snipPlayername = root.node("snip", "player-name").getString(snipPlayername);
			snipCategory = root.node("snip", "category").getString(snipCategory);
			snipReason = root.node("snip", "reason").getString(snipReason);
			snipIntegration = root.node("snip", "integration").getString(snipIntegration);
			snipBy = root.node("snip", "by").getString(snipBy);
			
			// This runs after the log strings so the warning below uses the template just read
			// from the file. Every Category constant gets an entry, and the merge function can
			// never run because Category.values() yields distinct constants as keys. The whole map
			// is replaced, so a map handed out earlier by getCategoryToLocalizedName keeps the old
			// names.
			categoryToName = Arrays.stream(Category.values()).collect(Collectors.toMap(
					Function.identity(),
					category -> {
						// Names live under categories.<id>. For example, a category with id "abc"
						// is read from categories.abc.
						String value = root.node("categories", category.getId()).getString();
						// Falling back to the id keeps null out of the map, which matters because
						// Collectors.toMap with a merge function rejects null values with
						// NullPointerException. A missing name logs one warning per category on
						// every load.
						if (value == null) {
							// The id becomes the display name. With no categories.abc key,
							// getCategoryLocalizedName later returns "abc" for that category.
							value = category.getId();
							// With the default template and id "abc", this logs "The name of the
							// category 'abc' is missing from the language file".
							ilogger.warn(getLogCategoryNameMissing().replace("{category}", value));
						}
						// The result becomes the map value. A name present in the file is stored
						// as getString returned it, so any tags it contains are kept.
						return value;
					},
					(l, r) -> {throw new RuntimeException();},
					() -> new EnumMap<>(Category.class)
			));
		} catch (Exception e) {
			// An exception stops the sequence where it happens. Fields already assigned keep their
			// new values, and later fields and categoryToName keep their old ones. The trace goes
			// to standard error, not ilogger, and loadConfig still saves the partly filled tree.
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the prefix with its trailing space. With the defaults, "[GSAuth] " followed by
	 * "Reloaded!" gives "[GSAuth] Reloaded!".
	 */
	public String getPluginPrefix() {
		return pluginPrefix;
	}
	
	public String getCommandNoPermission() {
		return commandNoPermission;
	}
	
	public String getCommandPermBanNoPermission() {
		return commandPermBanNoPermission;
	}
	
	public String getCommandPermIpBanNoPermission() {
		return commandPermIpBanNoPermission;
	}
	
	public String getCommandPermMuteNoPermission() {
		return commandPermMuteNoPermission;
	}
	
	public String getCommandIpBanNoAddress() {
		return commandIpBanNoAddress;
	}
	
	public String getCommandConsoleOnly() {
		return commandConsoleOnly;
	}
	
	public String getCommandInvalidCategory() {
		return commandInvalidCategory;
	}
	
	public String getCommandNoReason() {
		return commandNoReason;
	}
	
	public String getCommandAuthDisabled() {
		return commandAuthDisabled;
	}
	
	public String getCommandAuthEnabled() {
		return commandAuthEnabled;
	}
	
	public String getCommandPlayerNowBanned() {
		return commandPlayerNowBanned;
	}
	
	/**
	 * Returns the temporary-ban template with both {player} and {until} still in place.
	 */
	public String getCommandPlayerNowTempBanned() {
		return commandPlayerNowTempBanned;
	}
	
	public String getCommandPlayerAlreadyBanned() {
		return commandPlayerAlreadyBanned;
	}
	
	public String getCommandPlayerNowIpBanned() {
		return commandPlayerNowIpBanned;
	}
	
	/**
	 * Returns the temporary IP-ban template. It needs the same two substitutions as the plain
	 * temporary ban.
	 */
	public String getCommandPlayerNowIpTempBanned() {
		return commandPlayerNowIpTempBanned;
	}
	
	public String getCommandPlayerAlreadyIpBanned() {
		return commandPlayerAlreadyIpBanned;
	}
	
	public String getCommandIntegrationNotFound() {
		return commandIntegrationNotFound;
	}
	
	public String getCommandIntegrationImported() {
		return commandIntegrationImported;
	}
	
	public String getCommandKicked() {
		return commandKicked;
	}
	
	public String getCommandNotOnline() {
		return commandNotOnline;
	}
	
	public String getCommandPlayerNotFound() {
		return commandPlayerNotFound;
	}
	
	public String getCommandAlreadyLinked() {
		return commandAlreadyLinked;
	}
	
	public String getCommandLinkingStarted() {
		return commandLinkingStarted;
	}
	
	/**
	 * Returns the temporary-mute template with {player} and {until}. The permanent-mute text
	 * returned below takes only {player}.
	 */
	public String getCommandPlayerNowTempMuted() {
		return commandPlayerNowTempMuted;
	}
	
	public String getCommandPlayerNowMutedPermanently() {
		return commandPlayerNowMutedPermanently;
	}
	
	public String getCommandPageNumberPositive() {
		return commandPageNumberPositive;
	}
	
	public String getCommandNoReportsServer() {
		return commandNoReportsServer;
	}
	
	public String getCommandNoReportsPlayer() {
		return commandNoReportsPlayer;
	}
	
	public String getCommandNoBansPlayer() {
		return commandNoBansPlayer;
	}
	
	public String getCommandNoWarnsPlayer() {
		return commandNoWarnsPlayer;
	}
	
	public String getCommandNoKicksPlayer() {
		return commandNoKicksPlayer;
	}
	
	public String getCommandNoMutesPlayer() {
		return commandNoMutesPlayer;
	}
	
	public String getCommandPlayerNowUnbanned() {
		return commandPlayerNowUnbanned;
	}
	
	public String getCommandPlayerNotBanned() {
		return commandPlayerNotBanned;
	}
	
	public String getCommandPlayerNotBannedButIpBanned() {
		return commandPlayerNotBannedButIpBanned;
	}
	
	public String getCommandPlayerNowIpUnbanned() {
		return commandPlayerNowIpUnbanned;
	}
	
	public String getCommandPlayerNotIpBanned() {
		return commandPlayerNotIpBanned;
	}
	
	public String getCommandPlayerNotIpBannedButBanned() {
		return commandPlayerNotIpBannedButBanned;
	}
	
	public String getCommandPlayerNowUnmuted() {
		return commandPlayerNowUnmuted;
	}
	
	public String getCommandPlayerNotMuted() {
		return commandPlayerNotMuted;
	}
	
	public String getCommandPlayerNowWarned() {
		return commandPlayerNowWarned;
	}
	
	/**
	 * Returns the server-wide history header, which takes only {page} and {pagecount}, unlike the
	 * per-player list headers.
	 */
	public String getCommandReportHistoryHeader() {
		return commandReportHistoryHeader;
	}
	
	public String getCommandReportListHeader() {
		return commandReportListHeader;
	}
	
	public String getCommandBanListHeader() {
		return commandBanListHeader;
	}
	
	public String getCommandWarnListHeader() {
		return commandWarnListHeader;
	}
	
	public String getCommandKickListHeader() {
		return commandKickListHeader;
	}
	
	public String getCommandMuteListHeader() {
		return commandMuteListHeader;
	}
	
	public String getCommandInternalError() {
		return commandInternalError;
	}
	
	public String getCommandCheckNone() {
		return commandCheckNone;
	}
	
	public String getCommandCheckNoDisplayPerm() {
		return commandCheckNoDisplayPerm;
	}
	
	/**
	 * Returns the GS header, in which {count} is the only numeric placeholder.
	 */
	public String getCommandCheckHeaderGS() {
		return commandCheckHeaderGS;
	}
	
	public String getCommandCheckHeaderIP() {
		return commandCheckHeaderIP;
	}
	
	public String getCommandCheckEntry() {
		return commandCheckEntry;
	}
	
	/**
	 * Returns the age-aware entry, which takes four placeholders, versus two for the plain entry.
	 */
	public String getCommandCheckEntryAge() {
		return commandCheckEntryAge;
	}
	
	public String getCommandForwardNoPlayers() {
		return commandForwardNoPlayers;
	}
	
	public String getCommandForwarded() {
		return commandForwarded;
	}
	
	public String getLogPlayerJoinedFirstTime() {
		return logPlayerJoinedFirstTime;
	}
	
	public String getLogPlayerJoinedHasGarnotia() {
		return logPlayerJoinedHasGarnotia;
	}
	
	public String getLogPlayerJoinedDoesNotHaveGarnotia() {
		return logPlayerJoinedDoesNotHaveGarnotia;
	}
	
	public String getLogPlayerLinkSuccessful() {
		return logPlayerLinkSuccessful;
	}
	
	public String getLogPlayerLinkFailed() {
		return logPlayerLinkFailed;
	}
	
	public String getLogPlayerLinkError() {
		return logPlayerLinkError;
	}
	
	public String getLogPlayerAuthSuccessful() {
		return logPlayerAuthSuccessful;
	}
	
	public String getLogPlayerAuthFailed() {
		return logPlayerAuthFailed;
	}
	
	public String getLogPlayerAuthError() {
		return logPlayerAuthError;
	}
	
	public String getLogPlayerStillNotAuthed() {
		return logPlayerStillNotAuthed;
	}
	
	public String getLogPlayerAddingRequiredGroups() {
		return logPlayerAddingRequiredGroups;
	}
	
	public String getLogPlayerRemovingRequiredGroups() {
		return logPlayerRemovingRequiredGroups;
	}

	public String getLogPlayerAddingNotAuthedGroup() {
		return logPlayerAddingNotAuthedGroup;
	}
	
	public String getLogPlayerRemovingNotAuthedGroup() {
		return logPlayerRemovingNotAuthedGroup;
	}
	
	public String getLogDBTypeNotImplemented() {
		return logDBTypeNotImplemented;
	}
	
	public String getLogDBFailedToConnect() {
		return logDBFailedToConnect;
	}
	
	public String getLogDBFailedFixup() {
		return logDBFailedFixup;
	}
	
	public String getLogDBFailedMigration() {
		return logDBFailedMigration;
	}
	
	public String getLogDBExecutingMigration() {
		return logDBExecutingMigration;
	}
	
	public String getLogDBFixup() {
		return logDBFixup;
	}
	
	public String getLogIntegrationLoaded() {
		return logIntegrationLoaded;
	}
	
	public String getLogIntegrationShutdownFailed() {
		return logIntegrationShutdownFailed;
	}
	
	public String getLogIntegrationDispatchBanFailed() {
		return logIntegrationDispatchBanFailed;
	}
	
	public String getLogIntegrationDispatchUnbanFailed() {
		return logIntegrationDispatchUnbanFailed;
	}
	
	public String getLogIntegrationDispatchMuteFailed() {
		return logIntegrationDispatchMuteFailed;
	}
	
	public String getLogIntegrationDispatchUnmuteFailed() {
		return logIntegrationDispatchUnmuteFailed;
	}
	
	public String getLogIntegrationDispatchWarningFailed() {
		return logIntegrationDispatchWarningFailed;
	}
	
	public String getLogIntegrationDispatchKickFailed() {
		return logIntegrationDispatchKickFailed;
	}
	
	public String getLogIntegrationImportBansFailed() {
		return logIntegrationImportBansFailed;
	}
	
	public String getLogIntegrationImportMutesFailed() {
		return logIntegrationImportMutesFailed;
	}
	
	public String getLogIntegrationImportWarningsFailed() {
		return logIntegrationImportWarningsFailed;
	}
	
	public String getLogIntegrationImportKicksFailed() {
		return logIntegrationImportKicksFailed;
	}
	
	public String getLogPermissionUsingPlugin() {
		return logPermissionUsingPlugin;
	}
	
	public String getLogPermissionNoPluginFound() {
		return logPermissionNoPluginFound;
	}
	
	public String getLogPermissionOverrideGroupNotFound() {
		return logPermissionOverrideGroupNotFound;
	}
	
	public String getLogPermissionUserGroupsFileFailed() {
		return logPermissionUserGroupsFileFailed;
	}
	
	public String getLogPermissionUserGroupsSaveFailed() {
		return logPermissionUserGroupsSaveFailed;
	}
	
	public String getLogPermissionServerNotBlocked() {
		return logPermissionServerNotBlocked;
	}
	
	/**
	 * Returns a template with two placeholders, {exception} and {data}, placed in that order in
	 * the default.
	 */
	public String getLogWebhookError() {
		return logWebhookError;
	}
	
	public String getLogWebhookStarted() {
		return logWebhookStarted;
	}
	
	public String getLogWebhookStartFailed() {
		return logWebhookStartFailed;
	}
	
	public String getLogWebhookTLSInit() {
		return logWebhookTLSInit;
	}
	
	public String getLogWebhookTLSFileFailed() {
		return logWebhookTLSFileFailed;
	}
	
	public String getLogWebhookTLSOtherFailed() {
		return logWebhookTLSOtherFailed;
	}
	
	public String getLogKeyManagerLoadFailed() {
		return logKeyManagerLoadFailed;
	}
	
	public String getLogKeyManagerImporting() {
		return logKeyManagerImporting;
	}
	
	public String getLogKeyManagerImportFailed() {
		return logKeyManagerImportFailed;
	}
	
	public String getLogKeyManagerLoadingKeys() {
		return logKeyManagerLoadingKeys;
	}
	
	public String getLogPluginInitFailed() {
		return logPluginInitFailed;
	}
	
	public String getLogPluginShutdown() {
		return logPluginShutdown;
	}
	
	public String getLogPluginLoadedStandalone() {
		return logPluginLoadedStandalone;
	}
	
	public String getLogPluginLoadedWithProxy() {
		return logPluginLoadedWithProxy;
	}
	
	/**
	 * loadValues calls this during loading, so the warning uses the value read earlier in the same
	 * pass.
	 */
	public String getLogCategoryNameMissing() {
		return logCategoryNameMissing;
	}
	
	public String getLogCategoryNameDuplicate() {
		return logCategoryNameDuplicate;
	}
	
	public String getLogMissingApiKeyOrGuildId() {
		return logMissingApiKeyOrGuildId;
	}
	
	public String getLogApiConnectionSuccessful() {
		return logApiConnectionSuccessful;
	}
	
	/**
	 * Returns the success count text. The failure variant uses the same {count} placeholder.
	 */
	public String getLogReportsSubmitted() {
		return logReportsSubmitted;
	}
	
	public String getLogReportsSubmitFailed() {
		return logReportsSubmitFailed;
	}
	
	/**
	 * Returns the snippet read from snip.player-name, or "player name" by default.
	 */
	public String getSnipPlayername() {
		return snipPlayername;
	}
	
	public String getSnipCategory() {
		return snipCategory;
	}
	
	public String getSnipReason() {
		return snipReason;
	}
	
	public String getSnipIntegration() {
		return snipIntegration;
	}
	
	public String getSnipBy() {
		return snipBy;
	}
	
	/**
	 * category must not be null, because the default is computed from category.getId() before the
	 * lookup runs. Categories absent from the map fall back to their id.
	 */
	public String getCategoryLocalizedName(Category category) {
		// If categories.abc holds "Cheating", a loaded map returns "Cheating". Without the key,
		// loadValues stored "abc", so both paths yield the id.
		return categoryToName.getOrDefault(category, category.getId());
	}
	
	/**
	 * Returns the live map, not a copy. Changes made by callers affect getCategoryLocalizedName
	 * until the next load replaces the map.
	 */
	public Map<Category, String> getCategoryToLocalizedName() {
		// EnumMap iterates in Category declaration order, so looping over this map lists
		// categories in enum order, not sorted by display name.
		return categoryToName;
	}
}
