package com.garnotia.minecraft.auth.bungeecord.event;

import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Event;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A GSAuth-related event on BungeeCord
 */
public abstract class GSAuthEvent extends Event {

    /**
     * The player may be null when it is not known, so handlers should key on the UUID, which is
     * always passed in.
     */
    private final ProxiedPlayer player;
    private final UUID uuid;

    public GSAuthEvent(ProxiedPlayer player, UUID uuid) {
        this.player = player;
        this.uuid = uuid;
    }

    /**
     * @return the associated player, if it is known
     */
    public @Nullable ProxiedPlayer getPlayer() {
        return this.player;
    }

    /**
     * @return the UUID of the player affected
     */
    public UUID getUuid() {
        return this.uuid;
    }
}
