// Stand-in for Bukkit's org.bukkit.boss.BossBar: a bar shown to the players added to it; the host implements it.
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {
	void addPlayer(Player player);

	void removePlayer(Player player);
}
