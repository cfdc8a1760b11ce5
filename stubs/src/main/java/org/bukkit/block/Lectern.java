// Stand-in for Bukkit's org.bukkit.block.Lectern: the lectern block state with its book slot.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Lectern extends BlockState {
	Inventory getInventory();
}
