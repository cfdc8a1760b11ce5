// Stand-in for a map on the Paper server (CraftBukkit's CraftMapView): a numbered map drawn by its renderers onto a
// 128x128 canvas when it is sent to a player.
package standin.paper;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public final class StandInMapView implements MapView {
	private final int id;
	private final List<MapRenderer> renderers = new ArrayList<>();
	private boolean locked;
	private boolean tracking = true;

	public StandInMapView(int id) {
		this.id = id;
	}

	@Override
	public List<MapRenderer> getRenderers() {
		return renderers;
	}

	@Override
	public void addRenderer(MapRenderer renderer) {
		renderers.add(renderer);
	}

	@Override
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public void setTrackingPosition(boolean tracking) {
		this.tracking = tracking;
	}

	/** Draws the map for the player; tells how many of its pixels came out dark. */
	String render(StandInPlayer player) {
		BufferedImage pixels = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
		MapCanvas canvas = (x, y, image) -> pixels.getGraphics().drawImage(image, x, y, null);
		for (MapRenderer renderer : renderers) {
			renderer.render(this, canvas, player);
		}
		int dark = 0;
		for (int x = 0; x < 128; x++) {
			for (int y = 0; y < 128; y++) {
				int rgb = pixels.getRGB(x, y);
				if ((rgb >>> 24) > 127 && (rgb & 0xff) < 128) {
					dark++;
				}
			}
		}
		return this + " drawn, " + dark + " dark pixels" + (locked ? ", locked" : "") + (tracking ? ", tracking" : "");
	}

	@Override
	public String toString() {
		return "map #" + id;
	}
}
