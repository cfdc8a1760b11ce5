package com.garnotia.minecraft.auth.bungeecord.event;

import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Event;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base of all GSAuth proxy events. The player is null when the factory was given no player
 * wrapper, so listeners should key on getUuid.
 */
public abstract class GSAuthEvent extends Event {
    private final ProxiedPlayer player;
    private final UUID uuid;

    public GSAuthEvent(@Nullable ProxiedPlayer player, UUID uuid) {
        this.player = player;
        this.uuid = uuid;
    }

    /**
     * @return the associated player, if it is known
     */
    public @Nullable ProxiedPlayer getPlayer() {
        return player;
    }

    /**
     * @return the UUID of the player affected
     */
    public UUID getUuid() {
        return uuid;
    }
}
