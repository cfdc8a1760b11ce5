/*
 * Bukkit event for a login reminder aimed at a user. It adds no data beyond the base class's
 * player, which may be null, and UUID.
 */
package com.garnotia.minecraft.auth.paper.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class GSAuthLoginReminderEvent extends GSAuthEvent {

    private static HandlerList handlers = new HandlerList();

    public GSAuthLoginReminderEvent(Player player, UUID uuid) {
        super(player, uuid);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
