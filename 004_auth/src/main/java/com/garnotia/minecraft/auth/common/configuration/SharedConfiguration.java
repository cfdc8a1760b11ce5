/*
 * Loads the plugin's shared settings from a YAML file into protected fields, each of which starts
 * at a hard-coded default, and exposes them through getters. loadConfig makes sure the file exists
 * and loads it with Configurate. It then lets loadValues read the keys, using each field's current
 * value as the fallback, and saves the tree so that missing keys and their comments are written
 * back. Message settings are grouped into MessageCompound objects that loadMessageCompound builds
 * from one subtree under "messages"; enum and list values go through tryGet and tryGetList, which
 * fall back to the default when conversion fails. Until loadConfig has run, the getters return the
 * declared defaults.
 */
package com.garnotia.minecraft.auth.common.configuration;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurateException;
import org.spongepowered.configurate.loader.HeaderMode;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

public class SharedConfiguration {

    /**
     * The file to save the configuration in.
     */
    private final File file;

    /**
     * The logger to log to.
     */
    private final ILogger ilogger;

    /**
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
     * The message compounds to use when sending messages to players.
     */
    protected MessageCompound firstJoinMessageCompound = new MessageCompound(
            true,
            "&5Search for GarnoTia in your phone app store.",
            false,
            "",
            BossBarColor.BLUE,
            BossBarStyle.SOLID,
            0,
            true,
            "&5Welcome to the server: Use GarnoTia to join our guild!",
            false,
            "",
            "",
            0,
            false,
            List.of()
    );

    /**
     * The arguments are positional in the order of the 15-argument MessageCompound constructor.
     * Here the bossbar is enabled for a time of 20, the actionbar is off and chat is on. Swapping
     * two adjacent String arguments would compile but show the wrong text in the wrong place.
     */
    protected MessageCompound rejoinMessageCompound = new MessageCompound(
            false,
            "&5Search for GarnoTia in your phone's app store.",
            true,
            "&bAuthenticate with GarnoTia",
            BossBarColor.BLUE,
            BossBarStyle.SOLID,
            20,
            true,
            "&5Welcome back! Check your smartphone to authenticate.",
            false,
            "",
            "",
            0,
            false,
            List.of()
    );

    /**
     * Only chat is enabled for reminders. The gap between reminders is kept separately in
     * reminderMessageTimerDelay, not in this compound.
     */
    protected MessageCompound reminderMessageCompound = new MessageCompound(
            false,
            "",
            false,
            "",
            BossBarColor.BLUE,
            BossBarStyle.SOLID,
            0,
            true,
            "&5Remember to authenticate with the GarnoTia app!",
            false,
            "",
            "",
            0,
            false,
            List.of()
    );

    /**
     * This is the only default compound that enables the title, with titleTime 10 and separate
     * title and subtitle strings.
     */
    protected MessageCompound successMessageCompound = new MessageCompound(
            false,
            "",
            false,
            "",
            BossBarColor.BLUE,
            BossBarStyle.SOLID,
            0,
            true,
            "&5Success! You have authenticated and now have all your permissions.",
            true,
            "&5Success!",
            "&5Enjoy the server.",
            10,
            false,
            List.of()
    );

    /**
     * These three strings are read from messages.on-warning, messages.on-mute and
     * messages.on-unmute without a commentIfAbsent, so the saved file shows them without an
     * explanation.
     */
    protected String messageOnWarning = "You have been warned!";
    protected String messageOnMute = "You have been muted!";
    protected String messageOnUnmute = "You have been unmuted. Please relog to be able to chat again.";

    /**
     * The time between each reminder message for players.
     */
    protected int reminderMessageTimerDelay = 3000;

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
    /**
     * The certificate path is read from authentication.webhook.certificate, and the key path on
     * the next line from authentication.webhook.private-key. Both are plain strings; nothing here
     * checks that the files exist.
     */
    protected String webHookCert = "/etc/ssl/cert.pem";
    protected String webHookKey = "/etc/ssl/priv.pem";

    /**
     * Whether we should register command aliases or not.
     */
    protected boolean registerAliases = false;

    /**
     * Database configuration variables.
     */
    protected DBType dbType = DBType.MySQL;
    /**
     * This is read from db.connection-string and kept as given, independently of dbType, so the
     * two can disagree.
     */
    protected String dbConnectionString = "jdbc:mysql://localhost:3306/database_name";

    /**
     * Read from db.user and db.password. These defaults are written into a new file because
     * defaults are copied on load.
     */
    protected String dbUser = "mysqluser";
    protected String dbPassword = "mysqlpass";

    /**
     * Onboarding configuration variables.
     */
    protected boolean onboardingRoom = false;
    protected boolean onboardAllPlayers = false;

    /**
     * Only stores the file and logger; nothing is read until loadConfig is called.
     */
    public SharedConfiguration(File file, ILogger ilogger) {
        this.file = file;
        this.ilogger = ilogger;
    }

    /**
     * This method is final, so the order of steps is fixed: create directories and file, build the
     * loader, load, loadValues, save. Subclasses can still change what is read by overriding the
     * protected loadValues.
     */
    public final void loadConfig() {
        file.getParentFile().mkdirs();

        try {
            // createNewFile does nothing when the file already exists. On a first run it leaves an
            // empty file, which loads as an empty tree, so every key falls back to its default. A
            // failure is only logged, and loading is still attempted.
            file.createNewFile();
        } catch (IOException e) {
            ilogger.error("Error while creating the config file: " + e.getLocalizedMessage());
        }

        // The loader writes block-style YAML with an indent of 3 and keeps any header already
        // present in the file when saving.
        final YamlConfigurationLoader.Builder builder = YamlConfigurationLoader.builder().indent(3)
                .file(file)
                .nodeStyle(NodeStyle.BLOCK)
                .headerMode(HeaderMode.PRESERVE);

        // With shouldCopyDefaults, each getX(default) call on an absent node stores that default
        // in the tree. This is what lets the later save fill in missing keys.
        builder.defaultOptions(opts -> opts.shouldCopyDefaults(true));

        final YamlConfigurationLoader loader = builder.build();

        final CommentedConfigurationNode root;
        try {
            root = loader.load();
        } catch (IOException e) {
            ilogger.error("An error occurred while loading this configuration: " + e.getMessage());
            if (e.getCause() != null) {
                e.getCause().printStackTrace();
            }
            // Returning here skips both loadValues and the save, so every field keeps its declared
            // default and the file is left untouched.
            return;
        }

        loadValues(root);

        try {
            // The save has to come after loadValues, because the copied defaults and the
            // commentIfAbsent comments only exist in the tree once the values have been read.
            loader.save(root);
        } catch (ConfigurateException ex) {
            ilogger.error("Failed to add config defaults: Failed to save config: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Each read passes the field's current value as the fallback, so an absent key keeps the
     * declared default and also gets written into the tree. The reads run top to bottom inside one
     * try block. If one throws, the stack trace is printed, every later field keeps its previous
     * value, and loadConfig still saves whatever was read.
     */
    protected void loadValues(final CommentedConfigurationNode root){
        try{
            verboseLog = root.node("verbose-logging")
                    .commentIfAbsent("This enables verbose outputs in console and logs, useful for debugging purposes. Set to false to reduce spam.")
                    .getBoolean(verboseLog);

            verboseLogHideReminders = root.node("verbose-logging-hide-reminders")
                    .commentIfAbsent("If verbose-logging is true, you can set this to hide some of the extra spammy reminder messages\n" +
                            "that are sent every few minutes to players. Set to true to reduce spam.")
                    .getBoolean(verboseLogHideReminders);

            logUserLogins = root.node("log-user-logins")
                    .commentIfAbsent("If log-user-logins is true, user logins are saved by GarnoTia. \n" +
                            "Users without a GarnoTia account will not be logged.")
                    .getBoolean(logUserLogins);

            // The section comment is attached before loadMessageCompound runs, so it sits on the
            // section node itself rather than on one of its keys.
            root.node("messages", "first-join").commentIfAbsent("These messages will display to the player the very first time they join your server network.");

            firstJoinMessageCompound = loadMessageCompound(root, "first-join", firstJoinMessageCompound);

            root.node("messages", "rejoin").commentIfAbsent("These messages will display to players with the following permission each time they log back into the server network.\n");

            rejoinMessageCompound = loadMessageCompound(root, "rejoin", rejoinMessageCompound);

            root.node("messages", "reminder").commentIfAbsent("If the player does not authenticate within a certain time limit, they will see this message.\nUse the timer setting with the amount of time in seconds between each reminder message.\nRequired Permission: gsauth.message.reminder");

            reminderMessageCompound = loadMessageCompound(root, "reminder", reminderMessageCompound);

            // The local variable shadows the field so the value can be checked before it is
            // stored. For example, timer-delay -5 fails the >= 0 test, the error is logged, and
            // the field stays 3000; a value of 0 is accepted.
            int reminderMessageTimerDelay = root.node("messages", "reminder", "timer-delay").getInt(this.reminderMessageTimerDelay);

            if (reminderMessageTimerDelay >= 0) {
                this.reminderMessageTimerDelay = reminderMessageTimerDelay;
            } else {
                // The rejected value and the kept value are passed as the arguments for the {0}
                // and {1} placeholders of the ILogger.
                ilogger.error("Invalid message reminder timer delay {0}! Using {1} instead.", reminderMessageTimerDelay, this.reminderMessageTimerDelay);
            }

            root.node("messages", "success").commentIfAbsent("Sent once the player has successfully authenticated with their GarnoTia account.\nRequired Permission: gsauth.message.success");

            successMessageCompound = loadMessageCompound(root, "success", successMessageCompound);

            messageOnWarning = root.node("messages", "on-warning").getString(messageOnWarning);

            messageOnMute = root.node("messages", "on-mute").getString(messageOnMute);

            messageOnUnmute = root.node("messages", "on-unmute").getString(messageOnUnmute);

            gsRequiredAllowChat = root.node("garnotia-required", "gs-required-allow-chat")
                    .getBoolean(gsRequiredAllowChat);

            gsRequiredAllowCommands = root.node("garnotia-required", "gs-required-allow-commands")
                    .getBoolean(gsRequiredAllowCommands);

            notAuthenticatedBlockingGroup = root.node("not-authenticated", "permissions-override-group")
                    .commentIfAbsent("Whether or not a player is required to authenticate with GarnoTia, you\n" +
                            "can use this list to block permissions entirely for all players who have not authenticated\n" +
                            "with the GarnoTia app. Once they have authenticated, these permissions will be\n" +
                            "opened for that player based on the Permission Plugin Groups you have set up.\n" +
                            "This list overrides and negates these permissions no matter what group the player is\n" +
                            "in until they authenticate with GarnoTia. After they authenticate the permission\n" +
                            "plugin you're using will grant them as needed.")
                    .getString(notAuthenticatedBlockingGroup);

            // This uses the same check as the reminder delay. A value of 0 minutes is accepted,
            // while -1 is logged and the previous value, 1 by default, is kept.
            final int authenticationSaveTimer = root.node("authentication", "minutes-until-reauth-needed")
                    .commentIfAbsent("Set this in the number of minutes you want a player to remain authenticated with\n" +
                            "GarnoTia services AFTER they have logged out of the server. If they do not log in\n" +
                            "within this time, they'll need to authenticate with GarnoTia the next time they log in.")
                    .getInt(this.authenticationSaveTimer);

            if (authenticationSaveTimer >= 0) {
                this.authenticationSaveTimer = authenticationSaveTimer;
            } else {
                ilogger.error("Invalid cache expiry {0}! Using {1} instead.", authenticationSaveTimer, this.authenticationSaveTimer);
            }

            webHookUrl = root.node("authentication", "webhook", "url").getString(webHookUrl);

            webHookCert = root.node("authentication", "webhook", "certificate").getString(webHookCert);

            webHookKey = root.node("authentication", "webhook", "private-key").getString(webHookKey);

            // This is a top-level key with no comment, read as a boolean with false as the
            // fallback.
            registerAliases =root.node("enable-command-aliases")
                    .getBoolean(registerAliases);

            // The node is read as a string, with the current enum constant's name as the fallback,
            // and then converted by DBType.fromName. An empty Optional leaves dbType unchanged and
            // logs the raw string.
            final Optional<DBType> dbType = DBType.fromName(root.node("db", "type").getString(this.dbType.name()));

            if (dbType.isPresent()) {
                this.dbType = dbType.get();
            } else {
                // The node is read a second time only to put the rejected text into the error
                // message.
                ilogger.error("Invalid database type {0}! Using {1} instead.", root.node("db", "type").getString(this.dbType.name()), this.dbType.name());
            }

            dbConnectionString = root.node("db", "connection-string")
                    .getString(dbConnectionString);

            dbUser = root.node("db", "user").getString(dbUser);

            dbPassword = root.node("db", "password").getString(dbPassword);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Loads the MessageCompound from path (root, sectionName). If a value is missing, it will be retrieved from the provided defaults.
     *
     * @param root        the root node from which the MessageCompound will be loaded
     * @param sectionName the name of the section defining the MessageCompound, placed under "messages"
     * @param defaults    the defaults to load any missing values from
     *
     * @return a new MessageCompound
     */
    private MessageCompound loadMessageCompound(final CommentedConfigurationNode root, final String sectionName, final MessageCompound defaults) {
        // Every key is looked up under messages.<sectionName>, and any absent key takes the
        // matching value from defaults. For example, a rejoin section without bossbar-time yields
        // 20 from rejoinMessageCompound, and with defaults copied that 20 is written into the
        // file.
        final boolean actionbarEnabled = root.node("messages", sectionName, "actionbar-enabled").getBoolean(defaults.isActionbarEnabled());

        final String actionbarMessage = root.node("messages", sectionName, "actionbar-message").getString(defaults.getActionbarMessage());

        final boolean bossbarEnabled = root.node("messages", sectionName, "bossbar-enabled").getBoolean(defaults.isBossbarEnabled());

        final String bossbarMessage = root.node("messages", sectionName, "bossbar-message").getString(defaults.getBossbarMessage());

        // The enum values go through tryGet, so an unrecognized colour or style name logs the raw
        // text and falls back to the default instead of aborting loadValues.
        final BossBarColor bossbarColor = tryGet(root, BossBarColor.class, defaults.getBossbarColor(),
                sectionName + " bossbar color", "messages", sectionName, "bossbar-color");

        final BossBarStyle bossbarStyle = tryGet(root, BossBarStyle.class, defaults.getBossbarStyle(),
                sectionName + " bossbar style", "messages", sectionName, "bossbar-style");

        final int bossbarTime = root.node("messages", sectionName, "bossbar-time").getInt(defaults.getBossbarTime());

        final boolean chatEnabled = root.node("messages", sectionName, "chat-enabled").getBoolean(defaults.isChatEnabled());

        final String chatMessage = root.node("messages", sectionName, "chat-message").getString(defaults.getChatMessage());

        final boolean titleEnabled = root.node("messages", sectionName, "title-enabled").getBoolean(defaults.isTitleEnabled());

        final String titleMessage = root.node("messages", sectionName, "title-message").getString(defaults.getTitleMessage());

        final String subtitleMessage = root.node("messages", sectionName, "subtitle-message").getString(defaults.getSubtitleMessage());

        final int titleTime = root.node("messages", sectionName, "title-time").getInt(defaults.getTitleTime());

        final boolean commandsEnabled = root.node("messages", sectionName, "commands-enabled")
                .commentIfAbsent("You can also add commands that run if you prefer.")
                .getBoolean(defaults.isCommandsEnabled());

        // The default is the unmodifiable view returned by getCommands. When the key is absent,
        // that view is stored in the new compound.
        final List<String> commands = tryGetList(root, String.class, defaults.getCommands(), sectionName + " commands",
                "messages", sectionName, "commands");

        // The values are passed in the constructor's positional order. A new compound is built
        // each time, and loadValues assigns it over the previous field.
        return new MessageCompound(actionbarEnabled, actionbarMessage, bossbarEnabled, bossbarMessage, bossbarColor,
                bossbarStyle, bossbarTime, chatEnabled, chatMessage, titleEnabled, titleMessage, subtitleMessage, titleTime,
                commandsEnabled, commands);
    }

    public boolean getVerboseLogging(){
        return this.verboseLog;
    }

    public boolean getVerboseLoggingHideReminders(){
        return this.verboseLogHideReminders;
    }

    public boolean isLogUserLogins() {
        return logUserLogins;
    }

    /**
     * Holds a value that is 0 or greater once loadConfig has run, because negative input is
     * rejected in loadValues.
     */
    public int getAuthenticationSaveTimer(){
        return this.authenticationSaveTimer;
    }

    public MessageCompound getFirstJoinMessageCompound(){
        return this.firstJoinMessageCompound;
    }

    public MessageCompound getRejoinMessageCompound(){
        return this.rejoinMessageCompound;
    }

    public MessageCompound getReminderMessageCompound(){
        return this.reminderMessageCompound;
    }

    public MessageCompound getSuccessMessageCompound(){
        return this.successMessageCompound;
    }

    public String getMessageOnWarning() {
        return messageOnWarning;
    }

    public String getMessageOnMute() {
        return messageOnMute;
    }

    public String getMessageOnUnmute() {
        return messageOnUnmute;
    }

    /**
     * Also 0 or greater after loading, for the same reason.
     */
    public int getReminderMessageTimerDelay(){
        return this.reminderMessageTimerDelay;
    }

    public boolean isGsRequiredAllowChat(){
        return this.gsRequiredAllowChat;
    }

    public boolean isGsRequiredAllowCommands(){
        return this.gsRequiredAllowCommands;
    }

    public String getNotAuthenticatedBlockingGroup(){
        return this.notAuthenticatedBlockingGroup;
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

    public boolean isRegisterAliases() {
        return registerAliases;
    }

    /**
     * Holds the declared MySQL value unless loadValues converted the configured name successfully.
     */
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

    public boolean isOnboardingRoomEnabled(){
        return onboardingRoom;
    }

    public boolean forceOnboardAllPlayers(){
        return onboardAllPlayers;
    }

    /**
     * Configurate converts the node at path to clazz and returns def when the node is absent. On a
     * conversion exception, the raw string and def are logged and def is returned. def must not be
     * null, because the catch block calls def.toString().
     */
    protected <T> T tryGet(final CommentedConfigurationNode root, final Class<T> clazz, final T def,
                           final String friendlyOptionName, final Object... path) {
        try {
            return root.node(path).get(clazz, def);
        } catch (Exception e) {
            ilogger.error("Unrecognized " + friendlyOptionName + " {0}! Using {1} instead.",
                    root.node(path).getString(), def.toString());
            return def;
        }
    }

    /**
     * This works like tryGet for lists. Configurate converts each element to clazz, and the given
     * def list is returned either when the node is absent or when conversion fails.
     */
    protected <T> List<T> tryGetList(final CommentedConfigurationNode root, final Class<T> clazz, final List<T> def,
                                     final String friendlyOptionName, final Object... path) {
        try {
            return root.node(path).getList(clazz, def);
        } catch (Exception e) {
            ilogger.error("Unrecognized " + friendlyOptionName + " {0}! Using {1} instead.",
                    root.node(path).getString(), def.toString());
            return def;
        }
    }


    /**
     * byName maps lower-case constant names to constants, so getByName("Chat") and
     * getByName("CHAT") both return CHAT. Any other name gives an empty Optional, and a null name
     * throws in toLowerCase.
     */
    public enum MessageSlot {
        ACTIONBAR, BOSSBAR, CHAT, TITLE;

        private static final Map<String, MessageSlot> byName = new HashMap<>();

        static {
            // values() can be used in this static block because the enum constants are created
            // before the static initializer runs, so the map is full before getByName is first
            // called.
            Arrays.stream(values()).forEach(slot -> byName.put(slot.name().toLowerCase(), slot));
        }

        public static Optional<MessageSlot> getByName(final String name) {
            return Optional.ofNullable(byName.get(name.toLowerCase()));
        }
    }

    /**
     * These constant names are what a bossbar-style value must convert to in tryGet; any other
     * text ends in the logged fallback.
     */
    public enum BossBarStyle {
        SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20;

    }

    /**
     * These constant names are what a bossbar-color value must convert to in tryGet.
     */
    public enum BossBarColor {
        BLUE, GREEN, PINK, PURPLE, RED, WHITE, YELLOW;
    }

    /**
     * The field initializers take effect only through the no-argument constructor. The 15-argument
     * constructor overwrites every field, which is the only path loadMessageCompound and the
     * defaults above use.
     */
    public static class MessageCompound {

        /**
         * If the actionbar message should be sent.
         */
        private boolean actionbarEnabled = false;

        /**
         * The message to send as the action bar with colour codes.
         */
        private String actionbarMessage = "&9This is an example actionbar message that will be sent.";

        /**
         * If the bossbar message should be sent.
         */
        private boolean bossbarEnabled = false;

        /**
         * The message to send as a bossbar message with colour codes.
         */
        private String bossbarMessage = "&fExample bossbar";

        /**
         * The color of the boss bar.
         */
        private BossBarColor bossbarColor = BossBarColor.PURPLE;

        /**
         * The style of the boss bar.
         */
        private BossBarStyle bossbarStyle = BossBarStyle.SOLID;

        /**
         * How long the boss bar message should be sent.
         */
        private int bossbarTime = 30;

        /**
         * If the chat message should be sent.
         */
        private boolean chatEnabled = false;

        /**
         * The message to send as a chat message with colour codes.
         */
        private String chatMessage = "&9This is an example chat message that will be sent.";

        /**
         * If the title should be sent.
         */
        private boolean titleEnabled = false;

        /**
         * The message to send as the title.
         */
        private String titleMessage = "&9Example Title";

        /**
         * The message to send as the subtitle.
         */
        private String subtitleMessage = "&9Example Sub Title";

        /**
         * The duration message should be sent.
         */
        private int titleTime = 30;

        /**
         * If the commands below should be executed.
         */
        private boolean commandsEnabled = false;

        /**
         * A list of commands to execute.
         */
        private List<String> commands = new ArrayList<>();

        /**
         * Leaves every field at its initializer: all outputs disabled, the example texts, and
         * times of 30.
         */
        public MessageCompound() {

        }

        public MessageCompound(boolean actionbarEnabled, String actionbarMessage, boolean bossbarEnabled,
                                String bossbarMessage, BossBarColor bossbarColor, BossBarStyle bossbarStyle,
                                int bossbarTime, boolean chatEnabled, String chatMessage, boolean titleEnabled,
                                String titleMessage, String subtitleMessage, int titleTime, boolean commandsEnabled,
                                List<String> commands) {
            this.actionbarEnabled = actionbarEnabled;
            this.actionbarMessage = actionbarMessage;
            this.bossbarEnabled = bossbarEnabled;
            this.bossbarMessage = bossbarMessage;
            this.bossbarColor = bossbarColor;
            this.bossbarStyle = bossbarStyle;
            this.bossbarTime = bossbarTime;
            this.chatEnabled = chatEnabled;
            this.chatMessage = chatMessage;
            this.titleEnabled = titleEnabled;
            this.titleMessage = titleMessage;
            this.subtitleMessage = subtitleMessage;
            this.titleTime = titleTime;
            this.commandsEnabled = commandsEnabled;
            // The list reference is stored as passed. Later changes to that list by its owner
            // would show through getCommands.
            this.commands = commands;
        }

        public boolean isActionbarEnabled() {
            return actionbarEnabled;
        }

        public String getActionbarMessage() {
            return actionbarMessage;
        }

        public boolean isBossbarEnabled() {
            return bossbarEnabled;
        }

        public String getBossbarMessage() {
            return bossbarMessage;
        }

        public BossBarColor getBossbarColor() {
            return bossbarColor;
        }

        public BossBarStyle getBossbarStyle() {
            return bossbarStyle;
        }

        public int getBossbarTime() {
            return bossbarTime;
        }

        public boolean isChatEnabled() {
            return chatEnabled;
        }

        public String getChatMessage() {
            return chatMessage;
        }

        public boolean isTitleEnabled() {
            return titleEnabled;
        }

        public String getTitleMessage() {
            return titleMessage;
        }

        public String getSubtitleMessage() {
            return subtitleMessage;
        }

        public int getTitleTime() {
            return titleTime;
        }

        public boolean isCommandsEnabled() {
            return commandsEnabled;
        }

        public List<String> getCommands() {
            // Returns a read-only view, so callers cannot add or remove commands. The same view
            // can be handed back as the default in loadMessageCompound.
            return Collections.unmodifiableList(commands);
        }


    }

}
