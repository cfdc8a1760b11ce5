// Stand-in for Bukkit's org.bukkit.event.entity.EntityDamageEvent: an entity takes damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends Event implements Cancellable {
	private static final HandlerList handlers = new HandlerList();
	private final Entity entity;
	private boolean cancelled;

	/**
	 * Unlike Bukkit's, this holds no damage amount or cause, so there is no getDamage.
	 */
	public EntityDamageEvent(Entity entity) {
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancel) {
		this.cancelled = cancel;
	}

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}
}
