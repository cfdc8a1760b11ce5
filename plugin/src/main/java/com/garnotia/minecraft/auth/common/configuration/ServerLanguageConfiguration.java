/*
 * Adds server-side message templates to the shared language configuration: a reload confirmation
 * and a deop log line. Each is read from the file after the parent's values, with the field
 * initializer as the fallback when the key is missing.
 */
package com.garnotia.minecraft.auth.common.configuration;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;

import java.io.File;

import org.spongepowered.configurate.CommentedConfigurationNode;

public class ServerLanguageConfiguration extends LanguageConfiguration {

    protected String commandReloadedGsRoom = "Reloaded holograms and lectern book.";

    /**
     * {player} is left in the text for the caller to replace.
     */
    protected String logPlayerDeoping = "Deoping player {player}";

    public ServerLanguageConfiguration(File file, ILogger logger) {
        super(file, logger);
    }

    @Override
    protected void loadValues(CommentedConfigurationNode configuration) {
        super.loadValues(configuration);

        commandReloadedGsRoom = configuration.node("command", "reloaded-gsroom").getString(commandReloadedGsRoom);

        logPlayerDeoping = configuration.node("log", "player", "deoping").getString(logPlayerDeoping);
    }

    public String getCommandReloadedGsRoom() {
        return commandReloadedGsRoom;
    }

    public String getLogPlayerDeoping() {
        return logPlayerDeoping;
    }
}
