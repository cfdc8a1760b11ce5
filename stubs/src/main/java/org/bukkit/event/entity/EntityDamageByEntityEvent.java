// Stand-in for Bukkit's org.bukkit.event.entity.EntityDamageByEntityEvent: an entity is damaged by another entity.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
	private static final HandlerList handlers = new HandlerList();
	private final Entity damager;

	/**
	 * Unlike Bukkit's, this takes no damage cause or amount.
	 */
	public EntityDamageByEntityEvent(Entity damager, Entity damagee) {
		super(damagee);
		this.damager = damager;
	}

	public Entity getDamager() {
		return damager;
	}

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}
}
