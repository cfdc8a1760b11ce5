// Stand-in for Bukkit's org.bukkit.World: the world members the plugin calls; the host implements it.
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

public interface World extends WorldInfo {
	List<Player> getPlayers();

	Block getBlockAt(Location location);

	<T> boolean setGameRule(GameRule<T> rule, T value);

	void setTime(long time);

	void setThundering(boolean thundering);

	void setDifficulty(Difficulty difficulty);

	void setAnimalSpawnLimit(int limit);

	boolean setSpawnLocation(Location location);

	void setPVP(boolean pvp);

	enum Environment {
		NORMAL
	}
}
