/*
 * Reads onboarding.yml from the plugin's data folder into a WorldConfiguration, with exact
 * serializers registered for Hologram and Location. Before reading, it asks FileUtil to save the
 * bundled file there. Each successful load builds new configuration objects, so an earlier
 * WorldConfiguration is replaced, including any of its Locations that were bound to a world. A
 * failed load is logged and leaves the earlier values in place.
 */
package com.garnotia.minecraft.auth.paper.onboarding.world;

import com.garnotia.minecraft.auth.paper.GSAuthPaper;
import com.garnotia.minecraft.auth.paper.command.serializer.HologramTypeSerializer;
import com.garnotia.minecraft.auth.paper.command.serializer.LocationTypeSerializer;
import com.garnotia.minecraft.auth.paper.hologram.Hologram;
import com.garnotia.minecraft.auth.paper.util.FileUtil;

import java.io.IOException;

import org.bukkit.Location;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.objectmapping.ObjectMapper;
import org.spongepowered.configurate.serialize.TypeSerializerCollection;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/**
 * A simple helper class for loading the onboarding.yml config in the plugin's data folder.
 */
public class WorldConfigurationLoader {

  private final GSAuthPaper plugin;
  private boolean loaded;
  private ConfigurationNode root;
  private WorldConfiguration config;

  public WorldConfigurationLoader(
      @NonNull final GSAuthPaper plugin
  ) {

    this.plugin = plugin;
  }

  public void load() {
    FileUtil.saveFile("onboarding.yml", this.plugin);

    // shouldCopyDefaults(false) keeps field defaults from being written into the nodes, so keys
    // missing from the file use WorldConfiguration's defaults in memory only.
    YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
        .path(plugin.getDataFolder().toPath().resolve("onboarding.yml"))
        .defaultOptions(opts -> opts.shouldCopyDefaults(false)
            .serializers(
                TypeSerializerCollection.defaults().childBuilder()
                    .registerExact(Hologram.class, HologramTypeSerializer.INSTANCE)
                    .registerExact(Location.class, LocationTypeSerializer.INSTANCE)
                    .build()
            ))
        .build();

    try {
      ConfigurationNode root = loader.load();
      // On IOException, also a failed mapping, the previous root and config stay in place. On a
      // first load they stay null.
      this.config = ObjectMapper.factory().get(WorldConfiguration.class).load(root);
      this.root = root;
    } catch (IOException e) {
      plugin.getLogger()
          .severe("Unable to load onboarding room configuration from onboarding.yml.");
      e.printStackTrace();
    }

    // This is set even after a failure, but loaded() still reports false until a root has been
    // read.
    this.loaded = true;
  }

  /**
   * This throws until at least one load has succeeded, because config is only assigned together
   * with root.
   */
  public @NonNull WorldConfiguration config() {
    if (!loaded()) {
      throw new RuntimeException("The configuration must be loaded!");
    }

    return config;
  }

  public boolean loaded() {
    return this.loaded && this.root != null;
  }
}
