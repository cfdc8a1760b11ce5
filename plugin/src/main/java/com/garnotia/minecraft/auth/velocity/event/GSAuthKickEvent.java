package com.garnotia.minecraft.auth.velocity.event;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;

import java.util.UUID;

/**
 * Fired from VelocityEventFactory.kick. The player may be null, and getKicker returns the source
 * who issued the kick.
 */
public class GSAuthKickEvent extends GSAuthEvent {
    private final CommandSource kicker;

    public GSAuthKickEvent(Player player, UUID uuid, CommandSource kicker) {
        super(player, uuid);
        this.kicker = kicker;
    }

    public CommandSource getKicker() {
        return kicker;
    }
}
