// Stand-in for the Minecraft server's net.minecraft.network.syncher.DataWatcher: an entity's metadata values by index.
package net.minecraft.network.syncher;

import java.util.Map;
import java.util.TreeMap;

public class DataWatcher {
	private final Map<Integer, Object> values = new TreeMap<>();

	public void set(int index, Object value) {
		values.put(index, value);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
