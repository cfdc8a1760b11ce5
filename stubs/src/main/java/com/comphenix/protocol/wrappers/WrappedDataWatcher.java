// Stand-in for ProtocolLib's com.comphenix.protocol.wrappers.WrappedDataWatcher: entity metadata entries by index, each with its value serializer.
package com.comphenix.protocol.wrappers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WrappedDataWatcher {
	private final Map<Integer, Object> values = new TreeMap<>();

	public WrappedDataWatcher() {
	}

	/**
	 * The serializer is ignored and the value is stored as given, while ProtocolLib uses the
	 * serializer to encode the entry.
	 */
	public void setObject(int index, Serializer serializer, Object value) {
		values.put(index, value);
	}

	public void setObject(WrappedDataWatcherObject object, Object value) {
		values.put(object.index, value);
	}

	public List<WrappedWatchableObject> getWatchableObjects() {
		List<WrappedWatchableObject> result = new ArrayList<>();
		values.forEach((index, value) -> result.add(new WrappedWatchableObject(index, value)));
		return result;
	}

	public static class Serializer {
		private Serializer() {
		}
	}

	public static class Registry {
		public static Serializer get(Class<?> type) {
			return new Serializer();
		}

		public static Serializer getChatComponentSerializer(boolean optional) {
			return new Serializer();
		}
	}

	public static class WrappedDataWatcherObject {
		private final int index;

		public WrappedDataWatcherObject(int index, Serializer serializer) {
			this.index = index;
		}
	}
}
