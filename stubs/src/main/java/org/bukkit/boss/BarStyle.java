// Stand-in for Bukkit's org.bukkit.boss.BarStyle.
package org.bukkit.boss;

public enum BarStyle {
	SOLID
}
