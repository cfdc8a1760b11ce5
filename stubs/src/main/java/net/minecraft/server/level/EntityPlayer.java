// Stand-in for the Minecraft server's net.minecraft.server.level.EntityPlayer: the server-side player; b is its connection.
package net.minecraft.server.level;

import net.minecraft.server.network.PlayerConnection;

public class EntityPlayer {
	public final PlayerConnection b;

	public EntityPlayer(PlayerConnection connection) {
		this.b = connection;
	}
}
