// Stand-in for the Minecraft server's PacketPlayOutEntityMetadata: tells a client an entity's metadata.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.DataWatcher;

public class PacketPlayOutEntityMetadata implements Packet {
	private final int id;
	private final String values;

	public PacketPlayOutEntityMetadata(int id, DataWatcher dataWatcher, boolean all) {
		this.id = id;
		this.values = dataWatcher.toString();
	}

	@Override
	public String toString() {
		return "metadata #" + id + " " + values;
	}
}
