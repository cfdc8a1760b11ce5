// Stand-in for ProtocolLib's com.comphenix.protocol.ProtocolManager: builds packets and sends them to a player; the host implements it.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;

import java.lang.reflect.InvocationTargetException;

import org.bukkit.entity.Player;

public interface ProtocolManager {
	PacketContainer createPacket(PacketType type);

	void sendServerPacket(Player receiver, PacketContainer packet) throws InvocationTargetException;
}
