// Stand-in for Bukkit's org.bukkit.block.BlockState: a snapshot of a block, written back by update().
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

public interface BlockState {
	BlockData getBlockData();

	void setBlockData(BlockData data);

	boolean update();
}
