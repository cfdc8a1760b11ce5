/*
 * Base for plugin commands: subclasses give a name, aliases, execution and tab completion, share
 * the plugin core, and build MiniMessage chat text behind the language's plugin prefix.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import java.util.List;

public abstract class ICommand {

    protected final GSAuthPlugin core;

    protected ICommand(GSAuthPlugin core) {
        this.core = core;
    }

    public abstract String getName();
    public abstract List<String> getAliases();
    /**
     * Returns null unless a subclass overrides it.
     */
    public String getPermission() {
        return null;
    }

    public abstract void execute(ISender sender, String[] args);
    public abstract List<String> complete(ISender sender, String[] args);

    /**
     * Parses the prefix and the message separately as MiniMessage markup, then appends the message
     * component after the prefix.
     */
    final Component withPrefix(String message) {
        return MiniMessage.miniMessage().deserialize(core.getLang().getPluginPrefix())
                .append(MiniMessage.miniMessage().deserialize(message));
    }
}
