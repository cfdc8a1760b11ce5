/*
 * Holds the Bukkit CommandSender behind an ISender, so Paper-side code such as
 * PaperServer.dispatchCommand can get back the native sender.
 */
package com.garnotia.minecraft.auth.paper.abstraction;

import com.garnotia.minecraft.auth.common.abstraction.ISender;

import org.bukkit.command.CommandSender;

public abstract class PaperSender implements ISender {

    private final CommandSender commandSender;

    public PaperSender(CommandSender commandSender) {
        this.commandSender = commandSender;
    }

    public CommandSender getCommandSender() {
        return commandSender;
    }
}
