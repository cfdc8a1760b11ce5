// Stand-in for Bukkit's org.bukkit.event.entity.PlayerDeathEvent: a player has died.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Extends Event directly, unlike Bukkit's, which extends EntityDeathEvent.
 */
public class PlayerDeathEvent extends Event {
	private static final HandlerList handlers = new HandlerList();
	private final Player player;

	public PlayerDeathEvent(Player player) {
		this.player = player;
	}

	public Player getEntity() {
		return player;
	}

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}
}
