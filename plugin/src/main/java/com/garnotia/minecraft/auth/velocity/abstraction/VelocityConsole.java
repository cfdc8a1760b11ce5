/*
 * Adapts the Velocity console to the common IConsole and inherits command dispatch from
 * VelocitySender. Plain strings are sent as literal text, so MiniMessage tags show exactly as
 * typed, unlike messages sent to players.
 */
package com.garnotia.minecraft.auth.velocity.abstraction;

import com.garnotia.minecraft.auth.common.abstraction.IConsole;
import com.velocitypowered.api.proxy.ConsoleCommandSource;

import net.kyori.adventure.text.Component;

public class VelocityConsole extends VelocitySender implements IConsole {
    private final ConsoleCommandSource console;

    public VelocityConsole(ConsoleCommandSource console) {
        super(console);
        this.console = console;
    }

    @Override
    public void sendMessage(String message) {
        console.sendMessage(Component.text(message));
    }

    @Override
    public void sendMessage(Component message) {
        console.sendMessage(message);
    }
}
