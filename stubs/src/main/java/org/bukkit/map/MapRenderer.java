// Stand-in for Bukkit's org.bukkit.map.MapRenderer: draws a map for a player onto a canvas.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
	public MapRenderer() {
	}

	public abstract void render(MapView map, MapCanvas canvas, Player player);
}
