package com.garnotia.minecraft.auth.velocity.event;

import com.velocitypowered.api.proxy.Player;

import java.util.UUID;

/**
 * Fired from VelocityEventFactory.authed. Listeners should identify the player by getUuid,
 * because getPlayer may be null.
 */
public class GSAuthAuthenticatedEvent extends GSAuthEvent {

    public GSAuthAuthenticatedEvent(Player player, UUID uuid) {
        super(player, uuid);
    }
}
