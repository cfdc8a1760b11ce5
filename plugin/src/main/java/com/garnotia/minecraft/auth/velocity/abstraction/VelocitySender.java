package com.garnotia.minecraft.auth.velocity.abstraction;

import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.velocitypowered.api.command.CommandSource;

/**
 * Holds the Velocity command source so commands can be dispatched as it.
 */
public abstract class VelocitySender implements ISender {
    private final CommandSource commandSource;

    public VelocitySender(CommandSource commandSource) {
        this.commandSource = commandSource;
    }

    public CommandSource getCommandSource() {
        return commandSource;
    }
}
