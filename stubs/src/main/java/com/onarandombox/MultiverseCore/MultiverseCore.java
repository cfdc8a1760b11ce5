// Stand-in for Multiverse-Core's plugin class com.onarandombox.MultiverseCore.MultiverseCore: keeps the list of worlds it manages.
package com.onarandombox.MultiverseCore;

import com.onarandombox.MultiverseCore.api.MVWorldManager;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.plugin.java.JavaPlugin;

public class MultiverseCore extends JavaPlugin {
	private final Set<String> worlds = new HashSet<>();

	private final MVWorldManager worldManager = new MVWorldManager() {
		@Override
		public boolean isMVWorld(String name) {
			return worlds.contains(name);
		}

		@Override
		public boolean addWorld(String name, World.Environment environment, String seed, WorldType type, Boolean generateStructures, String generator, boolean useSpawnAdjust) {
			// This stub creates the world from its name alone and ignores environment, seed, type,
			// structures, generator and spawn adjustment, all of which Multiverse-Core applies.
			if (new WorldCreator(name).createWorld() == null) {
				return false;
			}
			worlds.add(name);
			return true;
		}

		@Override
		public boolean unloadWorld(String name) {
			return worlds.remove(name) && (Bukkit.getWorld(name) == null || Bukkit.unloadWorld(name, true));
		}
	};

	public MVWorldManager getMVWorldManager() {
		return worldManager;
	}
}
