// Stand-in for ProtocolLib's com.comphenix.protocol.wrappers.WrappedWatchableObject: one entity metadata entry.
package com.comphenix.protocol.wrappers;

public class WrappedWatchableObject {
	private final int index;
	private final Object value;

	public WrappedWatchableObject(int index, Object value) {
		this.index = index;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return index + "=" + value;
	}
}
