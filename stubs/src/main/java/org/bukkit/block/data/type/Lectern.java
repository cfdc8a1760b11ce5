// Stand-in for Bukkit's org.bukkit.block.data.type.Lectern: lectern block data with its facing.
package org.bukkit.block.data.type;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public interface Lectern extends BlockData {
	void setFacing(BlockFace facing);
}
