// Stand-in for Bukkit's org.bukkit.GameMode (SURVIVAL is what the stand-in server gives a joining player).
package org.bukkit;

public enum GameMode {
	SURVIVAL,
	ADVENTURE
}
