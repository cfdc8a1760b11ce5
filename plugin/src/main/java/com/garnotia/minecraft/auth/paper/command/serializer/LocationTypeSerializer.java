/*
 * Converts a Location to and from a configuration node with x, y, z, yaw and pitch children,
 * through one shared stateless instance. Reading fails if any coordinate is missing, while absent
 * yaw and pitch read as zero. Writing sets all five values.
 */
package com.garnotia.minecraft.auth.paper.command.serializer;

import java.lang.reflect.Type;
import java.util.Arrays;

import org.bukkit.Location;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.serialize.SerializationException;
import org.spongepowered.configurate.serialize.TypeSerializer;

/**
 * Configurate serializer for Location as x, y, z and optional yaw and pitch. The world is not
 * stored: a loaded Location has a null world until WorldLoader binds it.
 */
public class LocationTypeSerializer implements TypeSerializer<Location> {

  /**
   * The constructor is private, so callers share this single instance.
   */
  public static final LocationTypeSerializer INSTANCE = new LocationTypeSerializer();

  private LocationTypeSerializer() {

  }

  /**
   * hasChild is tested first because node(path) returns a virtual node for a missing key, and
   * getDouble on it gives zero. Without this check, a config missing y would load as y = 0 instead
   * of failing.
   */
  private ConfigurationNode nonVirtualNode(final ConfigurationNode source, final Object... path)
          throws SerializationException {
    if (!source.hasChild(path)) {
      throw new SerializationException("Required field " + Arrays.toString(path) + " was not present in node");
    }
    return source.node(path);
  }

  @Override
  public Location deserialize(final Type type, final ConfigurationNode node) throws SerializationException {
    // Only x, y and z are required. A node holding x 5, y 64 and z -3 and nothing else loads with
    // yaw 0 and pitch 0.
    return new Location(
            null,
            nonVirtualNode(node, "x").getDouble(),
            nonVirtualNode(node, "y").getDouble(),
            nonVirtualNode(node, "z").getDouble(),
            node.node("yaw").getFloat(),
            node.node("pitch").getFloat()
    );
  }

  @Override
  public void serialize(final Type type, final @Nullable Location obj, final ConfigurationNode node) throws SerializationException {
    // A null location writes nothing, so the node keeps whatever it held before.
    if (obj == null) {
      return;
    }
    node.node("x").set(obj.getX());
    node.node("y").set(obj.getY());
    node.node("z").set(obj.getZ());
    node.node("yaw").set(obj.getYaw());
    node.node("pitch").set(obj.getPitch());
  }
}
