package com.garnotia.minecraft.auth.paper.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base for this plugin's Bukkit events. Since getPlayer may return null, listeners that must
 * always identify the user should use getUuid.
 */
public abstract class GSAuthEvent extends Event {
    private final Player player;
    private final UUID uuid;

    public GSAuthEvent(Player player, UUID uuid) {
        this.player = player;
        this.uuid = uuid;
    }

    /**
     * Returns the player associated with this event.
     * Note this may be null for certain events.
     *
     * @return Player associated with the event.
     */
    public @Nullable Player getPlayer() {
        return player;
    }

    /**
     * Returns the UUID of the user associated with this event.
     * @return UUID of user
     */
    public UUID getUuid() {
        return uuid;
    }

}
