// Stand-in for Bukkit's org.bukkit.map.MapView: one map and the renderers that draw it; the host implements it.
package org.bukkit.map;

import java.util.List;

public interface MapView {
	List<MapRenderer> getRenderers();

	void addRenderer(MapRenderer renderer);

	void setLocked(boolean locked);

	void setTrackingPosition(boolean tracking);
}
