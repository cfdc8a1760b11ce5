// Stand-in for Bukkit's org.bukkit.Material: the block and item types the plugin names (AIR is an empty block).
package org.bukkit;

public enum Material {
	AIR,
	LECTERN,
	WRITTEN_BOOK,
	MAP,
	FILLED_MAP
}
