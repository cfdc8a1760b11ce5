// Stand-in for the Minecraft server's net.minecraft.network.protocol.Packet: something sent to a client.
package net.minecraft.network.protocol;

public interface Packet {
}
