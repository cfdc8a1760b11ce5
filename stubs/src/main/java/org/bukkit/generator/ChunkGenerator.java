// Stand-in for Bukkit's org.bukkit.generator.ChunkGenerator: gives the blocks of a new 16x16 chunk.
package org.bukkit.generator;

import java.util.Random;

import org.bukkit.Material;
import org.bukkit.World;

public abstract class ChunkGenerator {

	public ChunkData generateChunkData(World world, Random random, int x, int z, BiomeGrid biome) {
		return createChunkData(world);
	}

	/**
	 * A new chunk holds nothing but air.
	 */
	protected final ChunkData createChunkData(World world) {
		return (x, y, z) -> Material.AIR;
	}

	public interface ChunkData {
		Material getType(int x, int y, int z);
	}

	public interface BiomeGrid {
	}
}
