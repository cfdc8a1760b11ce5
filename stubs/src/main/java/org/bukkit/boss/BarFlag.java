// Stand-in for Bukkit's org.bukkit.boss.BarFlag (only used as an empty array).
package org.bukkit.boss;

public enum BarFlag {
}
