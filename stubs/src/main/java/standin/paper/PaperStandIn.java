// Stand-in for the Paper server program: loads a plugin jar through its plugin.yml (own class loader, the stand-in
// classes as parent) or takes a plugin instance (tests), enables it on the main thread, and drives players: join,
// quit, chat, commands, moves, blocks, clicks, damage, signs, books, plugin messages from a proxy. Main class:
// standin.paper.PaperStandIn <pluginJar> <runFolder>, with the GarnoTia API stand-in and a console.
package standin.paper;

import com.comphenix.protocol.ProtocolLibrary;
import com.onarandombox.MultiverseCore.MultiverseCore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import standin.console.Console;
import standin.console.Host;
import standin.garnotia.GarnoTiaApiStandIn;
import standin.luckperms.LuckPermsStandIn;
import standin.paper.v1_20_R3.CraftServer;

public final class PaperStandIn implements Host {
	/** The other plugins a full Paper server of this plugin has (plugin.yml soft-depends on them). */
	public static final Set<String> ALL_HOST_PLUGINS = Set.of("ProtocolLib", "PlaceholderAPI", "Multiverse-Core");

	private final CraftServer server;
	private final JavaPlugin plugin;

	private PaperStandIn(CraftServer server, JavaPlugin plugin) {
		this.server = server;
		this.plugin = plugin;
	}

	/**
	 * Starts a server in runFolder (worlds there, plugin data in runFolder/plugins/<name>) with the given plugin
	 * instance and the named host plugins present, and enables the plugin on the main thread. The plugin's name
	 * comes from the plugin.yml its class loader finds.
	 */
	public static PaperStandIn start(JavaPlugin plugin, File runFolder, Set<String> hostPlugins) {
		String name = String.valueOf(pluginYml(plugin.getClass().getClassLoader()).get("name"));
		CraftServer server = new CraftServer(runFolder);
		Bukkit.setServer(server);
		ProtocolLibrary.setProtocolManager(new StandInProtocolManager());
		LuckPermsStandIn.install();
		Host.setUpLiteBans();
		server.getScheduler().runSync(() -> new WorldCreator("world").createWorld());
		File plugins = new File(runFolder, "plugins");
		for (String other : hostPlugins) {
			server.getPluginManager().addPlugin(hostPlugin(server, other, plugins), true);
		}
		plugin.init(server, name, new File(plugins, name), logger(name));
		server.getPluginManager().addPlugin(plugin, false);
		PaperStandIn paper = new PaperStandIn(server, plugin);
		server.getScheduler().runSync(() -> {
			try {
				plugin.onEnable();
				server.getPluginManager().addPlugin(plugin, true);
			} catch (Throwable t) {
				server.print("server", "error", "Error occurred while enabling " + name + ": " + t);
				t.printStackTrace();
			}
		});
		return paper;
	}

	/** Copies the jar to runFolder/plugins, loads its main class (from plugin.yml) in its own class loader and starts it. */
	public static PaperStandIn load(File pluginJar, File runFolder, Set<String> hostPlugins) throws IOException, ReflectiveOperationException {
		File plugins = new File(runFolder, "plugins");
		plugins.mkdirs();
		File jar = new File(plugins, pluginJar.getName());
		Files.copy(pluginJar.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
		String main;
		try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
			main = String.valueOf(new Yaml().<Map<String, Object>>load(in).get("main"));
		}
		URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, PaperStandIn.class.getClassLoader());
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(main).getDeclaredConstructor().newInstance();
		return start(plugin, runFolder, hostPlugins);
	}

	private static Map<String, Object> pluginYml(ClassLoader loader) {
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			return new Yaml().load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A plugin the server has besides the one under test: Multiverse-Core for real, the others by name only. */
	private static Plugin hostPlugin(CraftServer server, String name, File plugins) {
		if (name.equals("Multiverse-Core")) {
			MultiverseCore multiverse = new MultiverseCore();
			multiverse.init(server, name, new File(plugins, name), logger(name));
			return multiverse;
		}
		if (name.equals("PlaceholderAPI")) {
			new PlaceholderExpansion() {
				@Override
				public String getIdentifier() {
					return "player";
				}

				@Override
				public String onPlaceholderRequest(Player player, String params) {
					return switch (params) {
						case "name" -> player.getName();
						case "uuid" -> player.getUniqueId().toString();
						case "world" -> player.getWorld().getName();
						case "ip" -> player.getAddress().getAddress().getHostAddress();
						default -> null;
					};
				}
			}.register();
		}
		return () -> name;
	}

	/** The plugin's logger: each record becomes a console line "[<plugin>] <level>: <message>". */
	private static Logger logger(String name) {
		Logger logger = Logger.getLogger(name);
		for (Handler h : logger.getHandlers()) {
			logger.removeHandler(h);
		}
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				String message = record.getParameters() == null ? record.getMessage() : MessageFormat.format(record.getMessage(), record.getParameters());
				Console.out(name, record.getLevel().getName().toLowerCase(), message);
				if (record.getThrown() != null) {
					record.getThrown().printStackTrace();
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		return logger;
	}

	static UUID offlineUuid(String name) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	public CraftServer server() {
		return server;
	}

	public JavaPlugin plugin() {
		return plugin;
	}

	/** Every line printed for a player (or "console", "server", a world name), as "kind: text". */
	public List<String> received(String who) {
		return server.received(who);
	}

	public StandInPlayer player(String name) {
		StandInPlayer p = server.getPlayerExact(name);
		if (p == null) {
			throw new IllegalArgumentException(name + " is not online");
		}
		return p;
	}

	public StandInWorld world(String name) {
		return server.getWorld(name);
	}

	// ---- players ----

	@Override
	public void join(String name, String ip) {
		joinAs(name, offlineUuid(name), ip);
	}

	/**
	 * A player connects (from a proxy, with the UUID and address the proxy forwards): AsyncPlayerPreLoginEvent on the
	 * calling thread, then, if allowed, the player spawns in the first world and PlayerJoinEvent runs on the main
	 * thread. Returns the player, or null when the login was refused.
	 */
	public StandInPlayer joinAs(String name, UUID uuid, String ip) {
		AsyncPlayerPreLoginEvent pre;
		try {
			pre = new AsyncPlayerPreLoginEvent(name, InetAddress.getByName(ip), uuid);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(ip, e);
		}
		server.getPluginManager().callEvent(pre);
		if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
			server.print(name, "kick", StandInPlayer.plain(pre.getKickMessage()));
			return null;
		}
		return server.getScheduler().callSync(() -> {
			World world = server.getWorlds().get(0);
			StandInPlayer player = new StandInPlayer(server, name, uuid, ip, ((StandInWorld) world).getSpawnLocation());
			server.addPlayer(player);
			server.getPluginManager().callEvent(new PlayerJoinEvent(player));
			return player;
		});
	}

	@Override
	public void quit(String name) {
		StandInPlayer p = player(name);
		server.getScheduler().runSync(() -> server.disconnect(p));
	}

	/** AsyncPlayerChatEvent on the calling thread; if not cancelled every player sees the line. */
	@Override
	public void chat(String name, String message) {
		StandInPlayer p = player(name);
		if (allowed(new AsyncPlayerChatEvent(p, message), "chat of " + name + ": " + message)) {
			for (StandInPlayer to : server.getOnlinePlayers()) {
				to.print("chat", "<" + name + "> " + message);
			}
		}
	}

	/** PlayerCommandPreprocessEvent, then the command runs, on the main thread. */
	@Override
	public void playerCommand(String name, String commandLine) {
		StandInPlayer p = player(name);
		String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
		server.getScheduler().runSync(() -> {
			if (allowed(new PlayerCommandPreprocessEvent(p, "/" + line), "command of " + name + ": /" + line)) {
				server.dispatchCommand(p, line);
			}
		});
	}

	@Override
	public void consoleCommand(String commandLine) {
		server.getScheduler().runSync(() -> server.dispatchCommand(server.getConsoleSender(), commandLine));
	}

	@Override
	public void switchServer(String name, String serverName) {
		server.print("console", "error", "a Paper server has no other servers to switch to");
	}

	/** The command map completes the line on the main thread: command names, or the command's tab completer. */
	@Override
	public List<String> tabComplete(String name, String partialLine) {
		return server.getScheduler().callSync(() -> server.tabComplete(name == null ? server.getConsoleSender() : player(name), partialLine));
	}

	/** The player walks to x,y,z (in worldName, or the current world). A handler's teleport wins over the move. */
	public boolean move(String name, String worldName, double x, double y, double z) {
		StandInPlayer p = player(name);
		return server.getScheduler().callSync(() -> {
			World world = worldName == null ? p.getWorld() : server.getWorld(worldName);
			Location to = new Location(world, x, y, z, p.getLocation().getYaw(), p.getLocation().getPitch());
			int teleports = p.teleports();
			boolean allowed = allowed(new PlayerMoveEvent(p, p.getLocation(), to), "move of " + name + " to " + to);
			if (allowed && teleports == p.teleports()) {
				p.moveTo(to);
			}
			return allowed;
		});
	}

	public boolean placeBlock(String name) {
		return onMain(new BlockPlaceEvent(player(name)), "block place of " + name);
	}

	/** An allowed break leaves air. */
	public boolean breakBlock(String name, int x, int y, int z) {
		StandInPlayer p = player(name);
		Block block = blockAt(p, x, y, z);
		boolean allowed = onMain(new BlockBreakEvent(p), "block break of " + name);
		if (allowed) {
			server.getScheduler().runSync(() -> block.setType(org.bukkit.Material.AIR));
		}
		return allowed;
	}

	/** A right click on the block at x,y,z of the player's world. */
	public boolean interact(String name, int x, int y, int z) {
		StandInPlayer p = player(name);
		return onMain(new PlayerInteractEvent(p, blockAt(p, x, y, z)), "interaction of " + name);
	}

	/** The player takes damage, from another player when damagerName is given. */
	public boolean damage(String name, String damagerName) {
		StandInPlayer p = player(name);
		EntityDamageEvent event = damagerName == null ? new EntityDamageEvent(p) : new EntityDamageByEntityEvent(player(damagerName), p);
		return onMain(event, "damage to " + name);
	}

	public boolean pickupItem(String name) {
		return onMain(new PlayerPickupItemEvent(player(name)), "item pickup of " + name);
	}

	public boolean dropItem(String name) {
		return onMain(new PlayerDropItemEvent(player(name)), "item drop of " + name);
	}

	/** The player writes a sign where they stand. */
	public boolean writeSign(String name, String text) {
		StandInPlayer p = player(name);
		return onMain(new SignChangeEvent(p), "sign of " + name + ": " + text);
	}

	public boolean editBook(String name, String text) {
		return onMain(new PlayerEditBookEvent(player(name)), "book of " + name + ": " + text);
	}

	public void die(String name) {
		StandInPlayer p = player(name);
		server.getScheduler().runSync(() -> server.getPluginManager().callEvent(new PlayerDeathEvent(p)));
	}

	/** A creature spawns for the reason in the world; returns whether it may. */
	public boolean spawnCreature(String worldName, CreatureSpawnEvent.SpawnReason reason) {
		World world = server.getWorld(worldName);
		LivingEntity creature = new LivingEntity() {
			private final UUID id = UUID.randomUUID();

			@Override
			public UUID getUniqueId() {
				return id;
			}

			@Override
			public World getWorld() {
				return world;
			}

			@Override
			public Location getLocation() {
				return ((StandInWorld) world).getSpawnLocation();
			}

			@Override
			public void setFallDistance(float distance) {
			}

			@Override
			public boolean teleport(Location location) {
				return false;
			}
		};
		return onMain(new CreatureSpawnEvent(creature, reason), "creature spawn in " + worldName);
	}

	/** A plugin message from the proxy, arriving through the player's connection (on the main thread, as Paper does). */
	public void pluginMessage(String name, String channel, byte[] message) {
		StandInPlayer p = player(name);
		p.print("plugin-message", channel + " " + new String(message, StandardCharsets.UTF_8));
		server.getScheduler().runSync(() -> server.receivePluginMessage(p, channel, message));
	}

	private Block blockAt(StandInPlayer p, int x, int y, int z) {
		return p.getWorld().getBlockAt(new Location(p.getWorld(), x, y, z));
	}

	private boolean onMain(Event event, String what) {
		return server.getScheduler().callSync(() -> allowed(event, what));
	}

	/** Fires the event; a cancelled one is printed. */
	private boolean allowed(Event event, String what) {
		server.getPluginManager().callEvent(event);
		if (event instanceof Cancellable c && c.isCancelled()) {
			server.print("server", "cancelled", what);
			return false;
		}
		return true;
	}

	/**
	 * Console lines of this host: perm <name> <node>, group <name> <group>, nodes <name>, op <name>, move <name> <x> <y> <z> [world],
	 * break|interact <name> <x> <y> <z>, damage <name> [damager], place|pickup|drop|die <name>, sign|book <name> <text>,
	 * msg <name> <channel> <text> (plugin message from the proxy).
	 */
	@Override
	public boolean extra(String line) {
		String[] w = line.split(" ");
		String rest = line.split(" ", 3).length > 2 ? line.split(" ", 3)[2] : "";
		switch (w[0]) {
			case "perm" -> LuckPermsStandIn.perm(w[1], w[2]);
			case "group" -> LuckPermsStandIn.group(w[1], w[2]);
			case "nodes" -> LuckPermsStandIn.nodes(w[1]);
			case "op" -> player(w[1]).setOp(true);
			case "move" -> move(w[1], w.length > 5 ? w[5] : null, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
			case "place" -> placeBlock(w[1]);
			case "break" -> breakBlock(w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
			case "interact" -> interact(w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
			case "damage" -> damage(w[1], w.length > 2 ? w[2] : null);
			case "pickup" -> pickupItem(w[1]);
			case "drop" -> dropItem(w[1]);
			case "die" -> die(w[1]);
			case "sign" -> writeSign(w[1], rest);
			case "book" -> editBook(w[1], rest);
			case "msg" -> pluginMessage(w[1], w[2], line.split(" ", 4).length > 3 ? line.split(" ", 4)[3].getBytes(StandardCharsets.UTF_8) : new byte[0]);
			default -> {
				return false;
			}
		}
		return true;
	}

	/** Players leave, the plugin is disabled on the main thread and its tasks cancelled, then the server stops. */
	@Override
	public void stop() {
		for (StandInPlayer p : server.getOnlinePlayers()) {
			server.getScheduler().runSync(() -> server.disconnect(p));
		}
		server.getScheduler().runSync(() -> {
			if (!server.getPluginManager().isPluginEnabled(plugin.getName())) {
				return;
			}
			try {
				plugin.onDisable();
			} catch (Throwable t) {
				server.print("server", "error", "Error occurred while disabling " + plugin.getName() + ": " + t);
				t.printStackTrace();
			}
			server.getPluginManager().disable(plugin);
		});
		server.getScheduler().cancelTasks(plugin);
		server.getScheduler().shutdown();
	}

	/**
	 * Args: plugin jar, run folder. Starts the GarnoTia API stand-in (port, key and guild id from -Dgsauth.api.port,
	 * -Dgsauth.api.key, -Dgsauth.guild.id), loads the plugin with ProtocolLib, PlaceholderAPI and Multiverse-Core
	 * present, and reads the console.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: standin.paper.PaperStandIn <pluginJar> <runFolder>");
			System.exit(2);
		}
		GarnoTiaApiStandIn api = GarnoTiaApiStandIn.start(Integer.getInteger("gsauth.api.port", 8089), System.getProperty("gsauth.api.key", "standin-api-key"), System.getProperty("gsauth.guild.id", "standinguild"));
		PaperStandIn paper = load(new File(args[0]), new File(args[1]), ALL_HOST_PLUGINS);
		Console.run(paper, api, System.in);
		api.stop();
		System.exit(0);
	}
}
