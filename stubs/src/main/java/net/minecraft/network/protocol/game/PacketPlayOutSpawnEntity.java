// Stand-in for the Minecraft server's PacketPlayOutSpawnEntity: tells a client an entity appears.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class PacketPlayOutSpawnEntity implements Packet {
	private final String entity;

	public PacketPlayOutSpawnEntity(Entity entity) {
		this.entity = entity.toString();
	}

	@Override
	public String toString() {
		return "spawn " + entity;
	}
}
