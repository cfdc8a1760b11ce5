// Stand-in for ProtocolLib's com.comphenix.protocol.reflect.StructureModifier: the numbered fields of one type in a packet.
package com.comphenix.protocol.reflect;

import java.util.Map;
import java.util.TreeMap;

public class StructureModifier<T> {
	private final Map<Integer, T> values = new TreeMap<>();

	public StructureModifier<T> write(int index, T value) {
		values.put(index, value);
		return this;
	}

	public T read(int index) {
		return values.get(index);
	}

	@Override
	public String toString() {
		return values.values().toString();
	}
}
