// Stand-in for a BungeeCord network: the BungeeCord stand-in proxy with one Paper stand-in backend ("lobby"), each
// loading the same plugin jar in its own class loader; plugin messages pass from the proxy to the backend's plugin.
package standin.network;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import standin.bungee.BungeeStandIn;
import standin.bungee.StandInServer;
import standin.console.Console;
import standin.console.Host;
import standin.garnotia.GarnoTiaApiStandIn;
import standin.paper.PaperStandIn;

public final class NetworkStandIn implements Host, StandInServer.Backend {
	private final BungeeStandIn proxy;
	private final PaperStandIn lobby;
	/** Messages sent to the lobby's ServerInfo while nobody is on it; BungeeCord sends them with the next player. */
	private final List<Object[]> queued = new CopyOnWriteArrayList<>();

	/** Puts the Paper stand-in behind the proxy's "lobby" server. */
	public NetworkStandIn(BungeeStandIn proxy, PaperStandIn lobby) {
		this.proxy = proxy;
		this.lobby = lobby;
		proxy.server("lobby").backend(this);
	}

	/** Loads the plugin jar on a Paper stand-in in runFolder/lobby and on the BungeeCord stand-in in runFolder/proxy. */
	public static NetworkStandIn start(File pluginJar, File runFolder) throws Exception {
		PaperStandIn lobby = PaperStandIn.load(pluginJar, new File(runFolder, "lobby"), PaperStandIn.ALL_HOST_PLUGINS);
		BungeeStandIn proxy = BungeeStandIn.start(new File(runFolder, "proxy"));
		Files.copy(pluginJar.toPath(), new File(proxy.getPluginsFolder(), pluginJar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		NetworkStandIn network = new NetworkStandIn(proxy, lobby);
		proxy.loadPlugins();
		return network;
	}

	public BungeeStandIn proxy() {
		return proxy;
	}

	public PaperStandIn lobby() {
		return lobby;
	}

	// ---- the lobby as the proxy's backend ----

	@Override
	public boolean join(ProxiedPlayer player) {
		if (lobby.joinAs(player.getName(), player.getUniqueId(), ((InetSocketAddress) player.getSocketAddress()).getHostString()) == null) return false;
		for (Object[] message : queued) {
			queued.remove(message);
			lobby.pluginMessage(player.getName(), (String) message[0], (byte[]) message[1]);
		}
		return true;
	}

	@Override
	public void quit(ProxiedPlayer player) {
		lobby.quit(player.getName());
	}

	@Override
	public void chat(ProxiedPlayer player, String message) {
		lobby.chat(player.getName(), message);
	}

	@Override
	public void command(ProxiedPlayer player, String commandLine) {
		lobby.playerCommand(player.getName(), commandLine);
	}

	@Override
	public void pluginMessage(ProxiedPlayer player, String channel, byte[] data) {
		ProxiedPlayer via = player != null ? player : proxy.getServerInfo("lobby").getPlayers().stream().findFirst().orElse(null);
		if (via == null) queued.add(new Object[]{channel, data});
		else lobby.pluginMessage(via.getName(), channel, data);
	}

	// ---- Host: the console drives the proxy; "lobby <command line>" is the lobby's console ----

	@Override
	public void join(String name, String ip) {
		proxy.join(name, ip);
	}

	@Override
	public void quit(String name) {
		proxy.quit(name);
	}

	@Override
	public void chat(String name, String message) {
		proxy.chat(name, message);
	}

	@Override
	public void playerCommand(String name, String commandLine) {
		proxy.playerCommand(name, commandLine);
	}

	@Override
	public void consoleCommand(String commandLine) {
		proxy.consoleCommand(commandLine);
	}

	@Override
	public void switchServer(String name, String server) {
		proxy.switchServer(name, server);
	}

	@Override
	public List<String> tabComplete(String name, String partialLine) {
		return proxy.tabComplete(name, partialLine);
	}

	@Override
	public boolean extra(String line) {
		if (line.startsWith("lobby ")) {
			lobby.consoleCommand(line.substring("lobby ".length()));
			return true;
		}
		return proxy.extra(line) || lobby.extra(line);
	}

	@Override
	public void stop() {
		proxy.stop();
		lobby.stop();
	}

	/**
	 * Args: plugin jar, run folder. Starts the GarnoTia API stand-in (port, key and guild id from -Dgsauth.api.port,
	 * -Dgsauth.api.key, -Dgsauth.guild.id), the lobby and the proxy, and reads the console.
	 */
	public static void main(String[] args) throws Exception {
		if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
			System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
		}
		GarnoTiaApiStandIn api = GarnoTiaApiStandIn.start(Integer.getInteger("gsauth.api.port", 8089), System.getProperty("gsauth.api.key", "standin-api-key"), System.getProperty("gsauth.guild.id", "standinguild"));
		NetworkStandIn network = start(new File(args[0]), new File(args[1]));
		Console.run(network, api, System.in);
		api.stop();
		System.exit(0);
	}
}
