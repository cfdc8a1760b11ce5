// Stand-in for Bukkit's org.bukkit.scheduler.BukkitTask: a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
	void cancel();
}
