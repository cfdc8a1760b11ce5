// Stand-in for a backend server behind the BungeeCord proxy: its ServerInfo, the per-player Server
// connection, and where chat, commands and plugin messages for it go (printed, or a Backend such as a Paper stand-in).
package standin.bungee;

import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

public final class StandInServer {
	/** A backend program behind the proxy; without one, the server prints what reaches it. */
	public interface Backend {
		/** The player connects; false if the backend refused (it prints why). */
		boolean join(ProxiedPlayer player);

		void quit(ProxiedPlayer player);

		void chat(ProxiedPlayer player, String message);

		void command(ProxiedPlayer player, String commandLine);

		/** A plugin message from the proxy; player is null when sent through ServerInfo. */
		void pluginMessage(ProxiedPlayer player, String channel, byte[] data);
	}

	private final BungeeStandIn proxy;
	private final String name;
	final ServerInfo info;
	private volatile Backend backend;

	StandInServer(BungeeStandIn proxy, String name) {
		this.proxy = proxy;
		this.name = name;
		this.info = Proxies.of(ServerInfo.class, name, (m, a) -> switch (m) {
			case "getName" -> name;
			case "getPlayers" -> proxy.getPlayers().stream().filter(p -> p.getServer() != null && p.getServer().getInfo().getName().equals(name)).collect(Collectors.toList());
			case "sendData" -> {
				receive(null, (String) a[0], (byte[]) a[1]);
				yield null;
			}
			default -> throw Proxies.unsupported(ServerInfo.class, m);
		});
	}

	/** Puts a backend program behind this server. */
	public void backend(Backend backend) {
		this.backend = backend;
	}

	/** The Server connection a player holds while on this server. */
	Server connection(ProxiedPlayer player) {
		return Proxies.of(Server.class, name, (m, a) -> switch (m) {
			case "getInfo" -> info;
			case "sendData" -> {
				receive(player, (String) a[0], (byte[]) a[1]);
				yield null;
			}
			default -> throw Proxies.unsupported(Server.class, m);
		});
	}

	boolean join(ProxiedPlayer player) {
		if (backend != null) return backend.join(player);
		proxy.print(name, "join", player.getName());
		return true;
	}

	void quit(ProxiedPlayer player) {
		if (backend != null) backend.quit(player);
		else proxy.print(name, "quit", player.getName());
	}

	void chat(ProxiedPlayer player, String message) {
		if (backend != null) backend.chat(player, message);
		else proxy.print(name, "chat", "<" + player.getName() + "> " + message);
	}

	void command(ProxiedPlayer player, String commandLine) {
		if (backend != null) backend.command(player, commandLine);
		else proxy.print(name, "command", player.getName() + ": /" + commandLine);
	}

	void receive(ProxiedPlayer player, String channel, byte[] data) {
		if (backend != null) backend.pluginMessage(player, channel, data);
		else proxy.print(name, "plugin-message", channel + (player == null ? "" : " via " + player.getName()) + " " + new String(data, StandardCharsets.UTF_8));
	}
}
