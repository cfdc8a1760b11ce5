// Stand-in for Bukkit's org.bukkit.event.player.PlayerChangedWorldEvent: a player has moved to another world.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerChangedWorldEvent extends PlayerEvent {
	private static final HandlerList handlers = new HandlerList();

	public PlayerChangedWorldEvent(Player player) {
		super(player);
	}

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}
}
