// Stand-in for Bukkit's org.bukkit.map.MapCanvas: the 128x128 drawing surface of a map.
package org.bukkit.map;

import java.awt.Image;

public interface MapCanvas {
	void drawImage(int x, int y, Image image);
}
