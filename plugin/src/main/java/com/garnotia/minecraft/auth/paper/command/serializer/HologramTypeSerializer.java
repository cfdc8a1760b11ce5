/*
 * Reads and writes a Hologram as a Configurate node with two children: "lines" as a list of
 * strings and "location" as a Location. Deserializing checks that both children exist before
 * converting them, so a missing key fails with a SerializationException that names the path.
 * Serializing writes the same two keys back.
 */
package com.garnotia.minecraft.auth.paper.command.serializer;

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

  /**
   * This is the shared instance; the private constructor means no other instance can be created.
   */
  public static final HologramTypeSerializer INSTANCE = new HologramTypeSerializer();

  private HologramTypeSerializer() {

  }

  private ConfigurationNode nonVirtualNode(final ConfigurationNode source, final Object... path)
          throws SerializationException {
    // hasChild tells a real child apart from the virtual node that node(path) returns for an
    // absent key, which would otherwise convert quietly to null.
    if (!source.hasChild(path)) {
      throw new SerializationException("Required field " + Arrays.toString(path) + " was not present in node");
    }
    return source.node(path);
  }

  @Override
  public Hologram deserialize(final Type type, final ConfigurationNode node) throws SerializationException {
    List<String> lines = nonVirtualNode(node, "lines").getList(String.class);

    Location location = nonVirtualNode(node, "location")
            .get(Location.class);

    // Both keys can be present and still convert to null, for example when a value is empty, so
    // each result is checked again here.
    if (lines == null || location == null) {
      throw new RuntimeException("Failed to parse hologram. Are you sure you configuration is correct?");
    }
    return new Hologram(lines, location);
  }

  @Override
  public void serialize(final Type type, final @Nullable Hologram obj, final ConfigurationNode node) throws SerializationException {
    if (obj == null) {
      return;
    }
    node.node("lines").set(obj.lines());
    node.node("location").set(obj.location());
  }
}
