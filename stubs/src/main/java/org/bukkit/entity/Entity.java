// Stand-in for Bukkit's org.bukkit.entity.Entity: something with an id and a place in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
	UUID getUniqueId();

	World getWorld();

	Location getLocation();

	void setFallDistance(float distance);

	boolean teleport(Location location);
}
