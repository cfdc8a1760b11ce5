// Stand-in for a backend server registered with the Velocity proxy (and a player's connection to it): prints the plugin
// messages the proxy sends to it.
package standin.velocity;

import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class StandInServer extends Output implements RegisteredServer {
	private final ServerInfo info;
	private final Set<StandInPlayer> players = new CopyOnWriteArraySet<>();

	StandInServer(String name) {
		super(name);
		this.info = new ServerInfo(name);
	}

	@Override
	public ServerInfo getServerInfo() {
		return info;
	}

	/** Plugin messages reach a backend only through a connected player, so with nobody on it nothing arrives. */
	@Override
	public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
		if (players.isEmpty()) {
			return false;
		}
		out("plugin-message", payload(identifier.getId(), data));
		return true;
	}

	Connection connect(StandInPlayer player) {
		players.add(player);
		return new Connection(player);
	}

	void leave(StandInPlayer player) {
		players.remove(player);
	}

	/** A player's connection to this server. */
	final class Connection implements ServerConnection {
		private final StandInPlayer player;

		private Connection(StandInPlayer player) {
			this.player = player;
		}

		StandInServer server() {
			return StandInServer.this;
		}

		@Override
		public ServerInfo getServerInfo() {
			return info;
		}

		@Override
		public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
			out("plugin-message", payload(identifier.getId(), data) + " (via " + player.getUsername() + ")");
			return true;
		}
	}
}
