/*
 * Bukkit event fired when a CommandSender changes a user's ban state. The banner is the sender who
 * issued the change, and nowBanned carries the resulting state. The player may be null when the
 * factory had no PaperPlayer.
 */
package com.garnotia.minecraft.auth.paper.event;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class GSAuthBanEvent extends GSAuthEvent {

    /**
     * Bukkit looks up listeners through the static getHandlerList, so both accessors return this
     * same list.
     */
    private static HandlerList handlers = new HandlerList();

    private final CommandSender banner;
    /**
     * The ban state after the change: true for a ban, false for a lift.
     */
    private final boolean nowBanned;

    public GSAuthBanEvent(Player player, UUID uuid, CommandSender banner, boolean nowBanned) {
        super(player, uuid);
        this.banner = banner;
        this.nowBanned = nowBanned;
    }

    public CommandSender getBanner() {
        return banner;
    }

    public boolean isNowBanned() {
        return nowBanned;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
