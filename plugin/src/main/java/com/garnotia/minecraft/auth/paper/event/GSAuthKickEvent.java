/*
 * Bukkit event fired when a user is kicked. It carries the CommandSender who issued the kick as
 * well as the base class's player and UUID. The player is null when the factory had no PaperPlayer
 * for the user.
 */
package com.garnotia.minecraft.auth.paper.event;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class GSAuthKickEvent extends GSAuthEvent {

    private static HandlerList handlers = new HandlerList();
    private final CommandSender kicker;

    public GSAuthKickEvent(Player player, UUID uuid, CommandSender kicker) {
        super(player, uuid);
        this.kicker = kicker;
    }

    public CommandSender getKicker() {
        return kicker;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
