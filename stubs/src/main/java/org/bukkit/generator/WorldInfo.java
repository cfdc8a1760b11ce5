// Stand-in for Bukkit's org.bukkit.generator.WorldInfo: a world's name and id.
package org.bukkit.generator;

import java.util.UUID;

public interface WorldInfo {
	String getName();

	UUID getUID();
}
