/*
 * Bukkit event fired when a CommandSender changes a user's mute state. The muter is the sender who
 * issued the change, and nowMuted carries the resulting state. The player may be null.
 */
package com.garnotia.minecraft.auth.paper.event;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class GSAuthMuteEvent extends GSAuthEvent {

    private static HandlerList handlers = new HandlerList();

    private final CommandSender muter;
    /**
     * The mute state after the change: true when muted, false when unmuted.
     */
    private final boolean nowMuted;

    public GSAuthMuteEvent(Player player, UUID uuid, CommandSender muter, boolean nowMuted) {
        super(player, uuid);
        this.muter = muter;
        this.nowMuted = nowMuted;
    }

    public CommandSender getMuter() {
        return muter;
    }

    public boolean isNowMuted() {
        return nowMuted;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
