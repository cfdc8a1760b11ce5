package com.garnotia.minecraft.auth.velocity.event;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;

import java.util.UUID;

/**
 * Fired from VelocityEventFactory.warn. The player may be null, and getWarner returns the source
 * who issued the warning.
 */
public class GSAuthWarningEvent extends GSAuthEvent {

    private final CommandSource warner;

    public GSAuthWarningEvent(Player player, UUID uuid, CommandSource warner) {
        super(player, uuid);
        this.warner = warner;
    }

    public CommandSource getWarner() {
        return warner;
    }
}
