// Stand-in for Multiverse-Core's com.onarandombox.MultiverseCore.api.MVWorldManager: registers, tells and unloads managed worlds.
package com.onarandombox.MultiverseCore.api;

import org.bukkit.World;
import org.bukkit.WorldType;

public interface MVWorldManager {
	boolean isMVWorld(String name);

	boolean addWorld(String name, World.Environment environment, String seed, WorldType type, Boolean generateStructures, String generator, boolean useSpawnAdjust);

	boolean unloadWorld(String name);
}
