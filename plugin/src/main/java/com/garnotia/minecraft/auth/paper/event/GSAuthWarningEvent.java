/*
 * Bukkit event fired when a user receives a warning. It carries the CommandSender who issued the
 * warning along with the base class's player and UUID. The player may be null when no PaperPlayer
 * was given.
 */
package com.garnotia.minecraft.auth.paper.event;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class GSAuthWarningEvent extends GSAuthEvent {

    private static HandlerList handlers = new HandlerList();

    private final CommandSender warner;

    /**
     * The warner is stored as given and returned unchanged by getWarner.
     */
    public GSAuthWarningEvent(Player player, UUID uuid, CommandSender warner) {
        super(player, uuid);
        this.warner = warner;
    }

    public CommandSender getWarner() {
        return warner;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
