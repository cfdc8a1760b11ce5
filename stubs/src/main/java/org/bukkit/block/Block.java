// Stand-in for Bukkit's org.bukkit.block.Block: one block position in a world; the host implements it.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
	Material getType();

	void setType(Material type);

	BlockState getState();
}
