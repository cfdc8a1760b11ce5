// Stand-in for ProtocolLib's com.comphenix.protocol.events.PacketContainer: a packet of one type with its fields grouped by field type.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.WrappedWatchableObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.EntityType;

public class PacketContainer {
	private final PacketType type;
	private final Map<String, StructureModifier<?>> fields = new LinkedHashMap<>();

	public PacketContainer(PacketType type) {
		this.type = type;
	}

	public PacketType getType() {
		return type;
	}

	@SuppressWarnings("unchecked")
	private <T> StructureModifier<T> field(String name) {
		// Each field group starts empty and takes any index here, whereas ProtocolLib backs it
		// with the real packet's fields and rejects an index past them.
		return (StructureModifier<T>) fields.computeIfAbsent(name, n -> new StructureModifier<>());
	}

	public StructureModifier<Object> getModifier() {
		return field("fields");
	}

	public StructureModifier<EntityType> getEntityTypeModifier() {
		return field("entityTypes");
	}

	public StructureModifier<Integer> getIntegers() {
		return field("integers");
	}

	public StructureModifier<UUID> getUUIDs() {
		return field("uuids");
	}

	public StructureModifier<Double> getDoubles() {
		return field("doubles");
	}

	public StructureModifier<List<WrappedWatchableObject>> getWatchableCollectionModifier() {
		return field("watchables");
	}

	@Override
	public String toString() {
		return type + " " + fields;
	}
}
