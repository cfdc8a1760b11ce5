/*
 * Base for Velocity-side auth events; each carries a player reference and a UUID.
 */
package com.garnotia.minecraft.auth.velocity.event;

import com.velocitypowered.api.proxy.Player;

import java.util.UUID;

import javax.annotation.Nullable;

public abstract class GSAuthEvent {

    private final Player player;
    private final UUID uuid;

    public GSAuthEvent(Player player, UUID uuid) {
        this.player = player;
        this.uuid = uuid;
    }

    /**
     * Marked nullable, and the constructor stores whatever it is given, so callers must check for
     * null; the UUID is kept separately.
     */
    @Nullable
    public Player getPlayer() {
        return player;
    }

    public UUID getUuid() {
        return uuid;
    }
}
