// Stand-in for Bukkit's org.bukkit.inventory.Inventory: numbered item slots.
package org.bukkit.inventory;

public interface Inventory {
	void setItem(int index, ItemStack item);
}
