// Stand-in for the Minecraft server's net.minecraft.world.item.ItemStack: the server-side copy of a Bukkit item.
package net.minecraft.world.item;

import org.bukkit.inventory.meta.MapMeta;

public final class ItemStack {
	private final org.bukkit.inventory.ItemStack item;

	public ItemStack(org.bukkit.inventory.ItemStack item) {
		this.item = item;
	}

	@Override
	public String toString() {
		return item.getItemMeta() instanceof MapMeta meta ? item.getType() + " " + meta.getMapView() : item.getType().toString();
	}
}
