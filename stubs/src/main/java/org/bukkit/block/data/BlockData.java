// Stand-in for Bukkit's org.bukkit.block.data.BlockData: the data of a block type.
package org.bukkit.block.data;

public interface BlockData {
}
