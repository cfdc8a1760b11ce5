// Stand-in for the Paper server (CraftBukkit's CraftServer): players, worlds, plugins and their listeners, the scheduler,
// plugin-message channels, commands (commandMap, read by the plugin through reflection), boss bars and maps. Its package
// ends in a version segment because the plugin reads the server version from it. Everything a player or the console
// receives is printed through standin.console.Console and kept for tests.
package standin.paper.v1_20_R3;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.map.MapView;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

import standin.console.Console;
import standin.paper.StandInBossBar;
import standin.paper.StandInMapView;
import standin.paper.StandInPlayer;
import standin.paper.StandInPluginManager;
import standin.paper.StandInScheduler;
import standin.paper.StandInWorld;

public final class CraftServer implements Server {
	private final File worldContainer;
	private final SimpleCommandMap commandMap = new SimpleCommandMap();
	private final StandInPluginManager pluginManager = new StandInPluginManager(this);
	private final StandInScheduler scheduler = new StandInScheduler(this);
	private final Map<String, List<PluginMessageListener>> incoming = new ConcurrentHashMap<>();
	private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
	private final Map<String, StandInWorld> worlds = new ConcurrentHashMap<>();
	private final List<World> worldOrder = new CopyOnWriteArrayList<>();
	private final Map<String, List<String>> received = new ConcurrentHashMap<>();
	private final AtomicInteger mapIds = new AtomicInteger();
	private final ConsoleCommandSender console = new ConsoleCommandSender() {
		@Override
		public String getName() {
			return "CONSOLE";
		}

		@Override
		public void sendMessage(String message) {
			print("console", "chat", StandInPlayer.plain(message));
		}

		@Override
		public boolean hasPermission(String permission) {
			return true;
		}

		@Override
		public boolean isOp() {
			return true;
		}

		@Override
		public void setOp(boolean op) {
		}
	};

	public CraftServer(File worldContainer) {
		this.worldContainer = worldContainer;
	}

	/** Prints one line for a player (or "console", "server", a world) and keeps it as "kind: text". */
	public void print(String who, String kind, String text) {
		// One console line per print: line breaks (book pages, lore) show as \n.
		text = text.replace("\n", "\\n");
		received(who).add(kind + ": " + text);
		Console.out(who, kind, text);
	}

	public List<String> received(String who) {
		return received.computeIfAbsent(who, k -> new CopyOnWriteArrayList<>());
	}

	public void addPlayer(StandInPlayer player) {
		players.put(player.getUniqueId(), player);
	}

	/** The player leaves (quit or kick): PlayerQuitEvent, then the player is gone. Runs on the main thread. */
	public void disconnect(StandInPlayer player) {
		if (players.containsKey(player.getUniqueId())) {
			pluginManager.callEvent(new PlayerQuitEvent(player));
			players.remove(player.getUniqueId());
		}
	}

	/** Runs a command line (without "/") through the command map (a console line is printed); an unknown command is answered like Bukkit does. */
	@Override
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		if (sender == console) {
			print("console", "command", commandLine);
		}
		if (commandMap.dispatch(sender, commandLine)) {
			return true;
		}
		sender.sendMessage("Unknown command. Type \"/help\" for help.");
		return false;
	}

	/** Tab completion of a command line (without "/") through the command map. */
	public List<String> tabComplete(CommandSender sender, String commandLine) {
		return commandMap.tabComplete(sender, commandLine);
	}

	/** Hands a plugin message that arrived through a player's connection to the listeners of its channel. */
	public void receivePluginMessage(StandInPlayer player, String channel, byte[] message) {
		List<PluginMessageListener> listeners = incoming.getOrDefault(channel, List.of());
		if (listeners.isEmpty()) {
			print("server", "error", "no listener for plugin channel " + channel);
		}
		for (PluginMessageListener listener : listeners) {
			listener.onPluginMessageReceived(channel, player, message);
		}
	}

	@Override
	public StandInPluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public StandInScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public Messenger getMessenger() {
		return (plugin, channel, listener) -> incoming.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(listener);
	}

	@Override
	public Collection<StandInPlayer> getOnlinePlayers() {
		return new ArrayList<>(players.values());
	}

	@Override
	public boolean isPrimaryThread() {
		return scheduler.isMainThread();
	}

	@Override
	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	@Override
	public StandInPlayer getPlayer(UUID uuid) {
		return players.get(uuid);
	}

	@Override
	public StandInPlayer getPlayerExact(String name) {
		return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	@Override
	public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
		return new StandInBossBar(title, color, style);
	}

	@Override
	public File getWorldContainer() {
		return worldContainer;
	}

	@Override
	public StandInWorld getWorld(String name) {
		return worlds.get(name.toLowerCase(Locale.ROOT));
	}

	@Override
	public List<World> getWorlds() {
		return new ArrayList<>(worldOrder);
	}

	/** Returns the loaded world of that name, or loads its folder (creating it when missing) with the creator's generator. */
	@Override
	public synchronized World createWorld(WorldCreator creator) {
		StandInWorld world = getWorld(creator.name());
		if (world != null) {
			return world;
		}
		File folder = new File(worldContainer, creator.name());
		String[] files = folder.list();
		folder.mkdirs();
		world = new StandInWorld(this, creator.name(), creator.generator());
		worlds.put(creator.name().toLowerCase(Locale.ROOT), world);
		worldOrder.add(world);
		print("server", "world", "loaded " + creator.name() + (files == null ? " (new folder)" : " from its folder (" + files.length + " entries)"));
		return world;
	}

	/** Refuses while players are in the world, as Bukkit does. */
	@Override
	public synchronized boolean unloadWorld(String name, boolean save) {
		StandInWorld world = getWorld(name);
		if (world == null || !world.getPlayers().isEmpty()) {
			return false;
		}
		worlds.remove(name.toLowerCase(Locale.ROOT));
		worldOrder.remove(world);
		print("server", "world", "unloaded " + name);
		return true;
	}

	@Override
	public MapView createMap(World world) {
		return new StandInMapView(mapIds.incrementAndGet());
	}
}
