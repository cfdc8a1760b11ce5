/*
 * Converts Hologram values to and from Configurate nodes that hold a "lines" list of strings and a
 * "location" child. Reading checks that both children exist before converting them, and fails if
 * either is absent or converts to null. Writing sets both children and leaves the node untouched
 * for a null hologram.
 */
package com.garnotia.minecraft.auth.paper.configuration.serializer;

import com.garnotia.minecraft.auth.paper.hologram.Hologram;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Location;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.serialize.SerializationException;
import org.spongepowered.configurate.serialize.TypeSerializer;

public class HologramTypeSerializer implements TypeSerializer<Hologram> {
  public static final HologramTypeSerializer INSTANCE = new HologramTypeSerializer();

  private HologramTypeSerializer() {}

  /**
   * node(path) returns a node even when the key is absent, so checking hasChild first makes a
   * missing key throw with its path instead of quietly yielding null.
   */
  private ConfigurationNode nonVirtualNode(ConfigurationNode source, Object... path) throws SerializationException {
    if (!source.hasChild(path)) {
      throw new SerializationException("Required field " + Arrays.toString(path) + " was not present in node");
    }
    return source.node(path);
  }

  @Override
  public Hologram deserialize(Type type, ConfigurationNode node) throws SerializationException {
    List<String> lines = nonVirtualNode(node, "lines").getList(String.class);
    Location location = nonVirtualNode(node, "location").get(Location.class);

    // Keys that exist but cannot produce a value land here, raising a RuntimeException rather than
    // a SerializationException.
    if (lines == null || location == null) {
      throw new RuntimeException("Failed to parse hologram. Are you sure you configuration is correct?");
    }

    return new Hologram(lines, location);
  }

  @Override
  public void serialize(Type type, @Nullable Hologram obj, ConfigurationNode node) throws SerializationException {
    if (obj == null) {
      return;
    }
    node.node("lines").set(obj.lines());
    node.node("location").set(obj.location());
  }
}
