package com.garnotia.minecraft.auth.paper.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class GSAuthEvent extends Event {

    private final Player player;
    private final UUID uuid;

    /**
     * player may be null when no online player was supplied, so listeners should use uuid to
     * identify the target.
     */
    public GSAuthEvent(@Nullable Player player, UUID uuid) {
        this.player = player;
        this.uuid = uuid;
    }

    public @Nullable Player getPlayer() {
        return player;
    }

    public UUID getUuid() {
        return uuid;
    }
}
