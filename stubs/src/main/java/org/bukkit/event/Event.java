// Stand-in for Bukkit's org.bukkit.event.Event: base of every event passed to listeners.
package org.bukkit.event;

public abstract class Event {
	public Event() {
	}

	public abstract HandlerList getHandlers();
}
