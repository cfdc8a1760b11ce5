// Stand-in for Bukkit's org.bukkit.plugin.Plugin: a loaded plugin.
package org.bukkit.plugin;

public interface Plugin {
	String getName();
}
