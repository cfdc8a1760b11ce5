/*
 * Bukkit event fired when a user has authenticated; it carries only the player and UUID held by
 * its base class.
 */
package com.garnotia.minecraft.auth.paper.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class GSAuthAuthenticatedEvent extends GSAuthEvent {

    /**
     * Bukkit looks up listeners through the static getHandlerList, so both accessors must return
     * this one shared list.
     */
    private static HandlerList handlers = new HandlerList();

    public GSAuthAuthenticatedEvent(Player player, UUID uuid) {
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
