// Stand-in for Bukkit's org.bukkit.inventory.ItemStack: an item of one material with its meta (map items carry a MapMeta).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

public class ItemStack {
	private final Material type;
	private ItemMeta meta;
	private short durability;

	public ItemStack(Material type) {
		this.type = type;
	}

	public Material getType() {
		return type;
	}

	/**
	 * Returns the stored meta itself, so edits apply without setItemMeta; Bukkit hands back a
	 * copy.
	 */
	public ItemMeta getItemMeta() {
		if (meta == null) {
			meta = type == Material.MAP || type == Material.FILLED_MAP ? new Map() : new ItemMeta() {
			};
		}
		return meta;
	}

	public boolean setItemMeta(ItemMeta meta) {
		this.meta = meta;
		return true;
	}

	public short getDurability() {
		return durability;
	}

	public void setDurability(short durability) {
		this.durability = durability;
	}

	private static final class Map implements MapMeta {
		private MapView view;

		@Override
		public MapView getMapView() {
			return view;
		}

		@Override
		public void setMapView(MapView view) {
			this.view = view;
		}
	}
}
