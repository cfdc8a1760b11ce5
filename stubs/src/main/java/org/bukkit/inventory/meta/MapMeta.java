// Stand-in for Bukkit's org.bukkit.inventory.meta.MapMeta: the map a map item shows.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
	MapView getMapView();

	void setMapView(MapView view);
}
