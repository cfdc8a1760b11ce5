/*
 * Returns empty chunk data for each chunk the server asks it to generate, so everything outside
 * the copied world files stays void.
 */
package com.garnotia.minecraft.auth.paper.onboarding.world;

import java.util.Random;

import org.bukkit.World;
import org.bukkit.generator.ChunkGenerator;
import org.checkerframework.checker.nullness.qual.NonNull;

public class WorldGenerator extends ChunkGenerator {

  @Override
  public @NonNull ChunkData generateChunkData(
      @NonNull World world,
      @NonNull Random random,
      int x,
      int z,
      @NonNull BiomeGrid biome
  ) {

    return createChunkData(world);
  }
}
