/*
 * Console messages arrive as legacy text. Strings have their '&' codes turned into section-sign
 * codes, and components are flattened through PaperPlayer.convertToString.
 */
package com.garnotia.minecraft.auth.paper.abstraction;

import com.garnotia.minecraft.auth.common.abstraction.IConsole;

import net.kyori.adventure.text.Component;

import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;

/**
 * The server console as a sender; messages reach it as legacy colour-coded text.
 */
public class PaperConsole extends PaperSender implements IConsole {

    private final ConsoleCommandSender console;

    public PaperConsole(ConsoleCommandSender console) {
        super(console);
        this.console = console;
    }

    @Override
    public void sendMessage(String message) {
        console.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }

    @Override
    public void sendMessage(Component message) {
        // The component is sent as a section-sign legacy string, not as a component.
        console.sendMessage(PaperPlayer.convertToString(message));
    }
}
