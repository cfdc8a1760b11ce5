// Stand-in for Bukkit's org.bukkit.event.HandlerList: the per-event-class handle (the stand-in server dispatches by handler parameter type).
package org.bukkit.event;

public class HandlerList {
	public HandlerList() {
	}
}
