// Stand-in for the Minecraft server's PacketPlayOutEntityDestroy: tells a client entities are gone.
package net.minecraft.network.protocol.game;

import java.util.Arrays;

import net.minecraft.network.protocol.Packet;

public class PacketPlayOutEntityDestroy implements Packet {
	private final int[] ids;

	public PacketPlayOutEntityDestroy(int[] ids) {
		this.ids = ids;
	}

	@Override
	public String toString() {
		return "destroy " + Arrays.toString(ids);
	}
}
