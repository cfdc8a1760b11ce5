package com.garnotia.minecraft.auth.common.configuration;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurateException;
import org.spongepowered.configurate.serialize.SerializationException;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/**
 * Same create, load, apply, save cycle as SharedConfiguration, but without header preservation,
 * and a load failure ends the process.
 */
public class SharedPreferences {

    /**
     * The file to save the configuration in.
     */
    private final File file;

    /**
     * The logger to log to.
     */
    private final ILogger logger;

    /**
     * The login prompt message sent on login.
     */
    protected String loginPromptMessage = "Please confirm your login on your phone!";

    /**
     * The slot to send the login prompt to.
     */
    protected MessageSlot loginPromptSlot = MessageSlot.CHAT;

    /**
     * The amount of minutes user data should be cached.
     */
    protected int userDataCacheExpiery = 30;

    /**
     * Creates preferences backed by the given file.
     *
     * @param file The path to save the file to.
     * @param logger The logger to log to
     */
    public SharedPreferences(final File file, final ILogger logger) {
        this.file = file;
        this.logger = logger;
    }

    /**
     * Creates the file if needed, loads the preferences into memory and saves missing defaults back.
     */
    public final void loadConfig() {
        file.getParentFile().mkdirs();

        try {
            file.createNewFile();
        } catch (IOException e) {
            logger.error("Error while creating the config file: " + e.getLocalizedMessage());
        }

        final YamlConfigurationLoader.Builder builder = YamlConfigurationLoader.builder().indent(3)
                .file(file)
                .nodeStyle(NodeStyle.BLOCK);

        builder.defaultOptions(opts -> opts.shouldCopyDefaults(true));

        final YamlConfigurationLoader loader = builder.build();

        final CommentedConfigurationNode root;
        try {
            root = loader.load();
        } catch (IOException e) {
            logger.error("An error occurred while loading this configuration: " + e.getMessage());
            if (e.getCause() != null) {
                e.getCause().printStackTrace();
            }
            // Exits with status 1 rather than running on defaults. Java does not treat System.exit
            // as ending the method, so the return keeps root definitely assigned below.
            System.exit(1);
            return;
        }

        loadValues(root);

        try {
            loader.save(root);
        } catch (ConfigurateException ex) {
            logger.error("Failed to add config defaults: Failed to save config: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Loads all supported option types from the config file and into memory for reference.
     *
     * @param root the root node to load values from
     */
    protected void loadValues(final CommentedConfigurationNode root){
        loginPromptMessage = root.node("login-prompt", "message")
                .commentIfAbsent("This message is sent to players on login, prompting them to confirm their login.")
                .getString(loginPromptMessage);

        // Null marks a value that could not be converted. An absent key yields the current slot
        // instead.
        MessageSlot loginPromptSlot = null;
        try {
            loginPromptSlot = root.node("login-prompt", "slot")
                    .commentIfAbsent("Where should the login prompt message be shown? Possible values: actionbar, bossbar, chat, or title")
                    .get(MessageSlot.class, this.loginPromptSlot);
        } catch (SerializationException e) {
            // An unconvertible value leaves loginPromptSlot null and is reported below.
        }

        if (loginPromptSlot != null) {
            this.loginPromptSlot = loginPromptSlot;
        } else {
            // The current slot is printed in lowercase to match the names accepted in the file.
            logger.error("Unrecognized login prompt slot {0}! Using {1} instead.",
                    root.node("login-prompt", "slot").getString(), this.loginPromptSlot.name().toLowerCase());
        }

        final int userDataCacheExpiery = root.node("cache", "expiery")
                .commentIfAbsent("How long should user data be cached? Must be 0 or greater. Measured in minutes.")
                .getInt(this.userDataCacheExpiery);

        // Zero is accepted. A negative value is logged and the current expiry, initially 30, is
        // kept.
        if (userDataCacheExpiery >= 0) {
            this.userDataCacheExpiery = userDataCacheExpiery;
        } else {
            logger.error("Invalid cache expiery {0}! Using {1} instead.", userDataCacheExpiery, this.userDataCacheExpiery);
        }
    }

    public String getLoginPromptMessage() {
        return loginPromptMessage;
    }

    public MessageSlot getLoginPromptSlot() {
        return loginPromptSlot;
    }

    public int getUserDataCacheExpiery(){
        return this.userDataCacheExpiery;
    }

    /**
     * Separate type from SharedConfiguration.MessageSlot with the same constants. getByName
     * matches case-insensitively and needs a non-null name.
     */
    public enum MessageSlot {
        ACTIONBAR, BOSSBAR, CHAT, TITLE;

        private static final Map<String, MessageSlot> byName = new HashMap<>();

        static {
            Arrays.stream(values()).forEach(slot -> byName.put(slot.name().toLowerCase(), slot));
        }

        public static Optional<MessageSlot> getByName(final String name) {
            return Optional.ofNullable(byName.get(name.toLowerCase()));
        }
    }

}
