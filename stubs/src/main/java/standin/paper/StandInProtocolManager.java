// Stand-in for ProtocolLib's protocol manager on the Paper server: hands packets to the player, who prints them
// (an armor stand's custom name shows as a hologram line).
package standin.paper;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.WrappedWatchableObject;

import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public final class StandInProtocolManager implements ProtocolManager {
	@Override
	public PacketContainer createPacket(PacketType type) {
		return new PacketContainer(type);
	}

	@Override
	public void sendServerPacket(Player receiver, PacketContainer packet) {
		StandInPlayer player = (StandInPlayer) receiver;
		if (packet.getType() == PacketType.Play.Server.ENTITY_METADATA) {
			List<WrappedWatchableObject> values = packet.getWatchableCollectionModifier().read(0);
			for (WrappedWatchableObject value : values) {
				if (value.getValue() instanceof Optional<?> o && o.orElse(null) instanceof Component name) {
					player.print("hologram", "#" + packet.getIntegers().read(0) + " " + StandInPlayer.plain(name));
					return;
				}
			}
		}
		player.print("packet", packet.toString());
	}
}
