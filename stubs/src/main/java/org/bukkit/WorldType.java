// Stand-in for Bukkit's org.bukkit.WorldType.
package org.bukkit;

public enum WorldType {
	NORMAL
}
