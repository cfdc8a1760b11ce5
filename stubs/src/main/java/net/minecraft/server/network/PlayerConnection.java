// Stand-in for the Minecraft server's net.minecraft.server.network.PlayerConnection: a player's connection; a(packet) sends a packet.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

public class PlayerConnection {
	private final Consumer<Packet> client;

	public PlayerConnection(Consumer<Packet> client) {
		this.client = client;
	}

	/** Sends a packet to the client. */
	public void a(Packet packet) {
		client.accept(packet);
	}
}
