// Stand-in for the Velocity proxy: loads plugins the way Velocity does (velocity-plugin.json in each jar of plugins/, or a
// plugin class from the classpath; Guice injects ProxyServer, an slf4j Logger and the @DataDirectory Path), posts
// ProxyInitializeEvent and ProxyShutdownEvent, and drives players from console lines: login, backend connection and server
// switch, chat, commands, plugin messages, disconnect; everything players receive is printed. Permissions come from the
// LuckPerms stand-in, which counts as the installed plugin "luckperms".
// Main class: standin.velocity.VelocityStandIn <pluginJar> <runFolder>.
package standin.velocity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Dependency;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.slf4j.Logger;

import standin.console.Console;
import standin.console.Host;
import standin.garnotia.GarnoTiaApiStandIn;
import standin.luckperms.LuckPermsStandIn;

public final class VelocityStandIn implements ProxyServer, Host {
	/** Backend servers of this proxy; players join the first. */
	public static final List<String> SERVERS = List.of("lobby", "game");

	private record Description(String id, String main, List<String> requiredDependencies) {
	}

	private final Path runFolder;
	private final StandInEventManager events = new StandInEventManager();
	private final StandInCommandManager commands = new StandInCommandManager(events);
	private final StandInScheduler scheduler = new StandInScheduler();
	private final StandInConsoleSource console = new StandInConsoleSource();
	private final Set<ChannelIdentifier> channels = new CopyOnWriteArraySet<>();
	private final Map<String, StandInServer> servers = new LinkedHashMap<>();
	private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
	private final Map<String, Object> plugins = new LinkedHashMap<>();
	private volatile boolean stopped;

	private VelocityStandIn(Path runFolder) {
		this.runFolder = runFolder;
		SERVERS.forEach(name -> servers.put(name, new StandInServer(name)));
		plugins.put("luckperms", LuckPermsStandIn.install());
		Host.setUpLiteBans();
	}

	/** Starts the proxy on runFolder: loads every jar in runFolder/plugins that holds a velocity-plugin.json. */
	public static VelocityStandIn start(Path runFolder) throws IOException {
		VelocityStandIn proxy = new VelocityStandIn(runFolder);
		Path pluginsFolder = runFolder.resolve("plugins");
		Files.createDirectories(pluginsFolder);
		try (Stream<Path> jars = Files.list(pluginsFolder)) {
			// Jars load in file-name order, and a required dependency must already be loaded, so a
			// plugin whose dependency's jar sorts after its own is refused; Velocity instead
			// orders plugins by their dependencies before loading them.
			for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
				proxy.loadJar(jar);
			}
		}
		proxy.initialize();
		return proxy;
	}

	/** Starts the proxy on runFolder with one plugin class from the classpath, described by its @Plugin annotation. */
	public static VelocityStandIn start(Path runFolder, Class<?> pluginClass) {
		VelocityStandIn proxy = new VelocityStandIn(runFolder);
		Plugin plugin = pluginClass.getAnnotation(Plugin.class);
		if (plugin == null) {
			throw new IllegalArgumentException(pluginClass + " has no @Plugin annotation");
		}
		List<String> required = Stream.of(plugin.dependencies()).filter(d -> !d.optional()).map(Dependency::id).toList();
		proxy.load(new Description(plugin.id(), pluginClass.getName(), required), pluginClass);
		proxy.initialize();
		return proxy;
	}

	private void loadJar(Path jar) throws IOException {
		Description description;
		try (JarFile file = new JarFile(jar.toFile())) {
			var entry = file.getJarEntry("velocity-plugin.json");
			if (entry == null) {
				Console.out("proxy", "warn", jar.getFileName() + " has no velocity-plugin.json, skipped");
				return;
			}
			try (Reader reader = new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8)) {
				JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
				List<String> required = new ArrayList<>();
				if (json.has("dependencies")) {
					for (JsonElement dependency : json.getAsJsonArray("dependencies")) {
						JsonObject d = dependency.getAsJsonObject();
						if (!d.has("optional") || !d.get("optional").getAsBoolean()) {
							required.add(d.get("id").getAsString());
						}
					}
				}
				description = new Description(json.get("id").getAsString(), json.get("main").getAsString(), required);
			}
		}
		URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, VelocityStandIn.class.getClassLoader());
		try {
			load(description, loader.loadClass(description.main()));
		} catch (ClassNotFoundException e) {
			Console.out("proxy", "error", "cannot load " + description.id() + ": " + e);
		}
	}

	private void load(Description description, Class<?> mainClass) {
		for (String dependency : description.requiredDependencies()) {
			if (!plugins.containsKey(dependency)) {
				Console.out("proxy", "error", "cannot load " + description.id() + ": it needs the plugin " + dependency);
				return;
			}
		}
		Path dataDirectory = runFolder.resolve("plugins").resolve(description.id());
		Logger logger = new ConsoleLogger(description.id());
		Object instance = Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bind(ProxyServer.class).toInstance(VelocityStandIn.this);
				bind(Logger.class).toInstance(logger);
				bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
			}
		}).getInstance(mainClass);
		events.register(instance, instance);
		plugins.put(description.id(), instance);
		Console.out("proxy", "info", "loaded plugin " + description.id() + " (" + mainClass.getName() + ")");
	}

	private void initialize() {
		events.fire(new ProxyInitializeEvent());
	}

	// ---- what tests and the console read ----

	/** The plugin instance Velocity created for this id. */
	public Object plugin(String id) {
		return plugins.get(id);
	}

	public StandInPlayer player(String name) {
		return getPlayer(name).map(StandInPlayer.class::cast).orElseThrow(() -> new IllegalArgumentException("no player " + name));
	}

	public StandInServer server(String name) {
		return servers.get(name);
	}

	public StandInConsoleSource console() {
		return console;
	}

	/** Events the plugins fired (not the proxy's own), in order. */
	public List<Object> pluginEvents() {
		return events.pluginEvents();
	}

	/** Players' permissions come from the permissions plugin, here the LuckPerms stand-in. */
	boolean hasPermission(StandInPlayer player, String permission) {
		return LuckPermsStandIn.hasPermission(player.getUniqueId(), permission);
	}

	/** Tab completion of a partly typed command line (without "/") for a player, or for the console when name is null. */
	@Override
	public List<String> tabComplete(String name, String partialLine) {
		return commands.complete(name == null ? console : player(name), partialLine);
	}

	/**
	 * A plugin message arriving at the proxy on a registered channel, from the player's backend server (fromServer) or
	 * from the player's client. Returns whether the proxy forwards it on.
	 */
	public boolean pluginMessage(String name, boolean fromServer, String channel, byte[] data) {
		StandInPlayer player = player(name);
		StandInServer.Connection connection = (StandInServer.Connection) player.getCurrentServer().orElseThrow();
		String[] id = channel.split(":", 2);
		ChannelIdentifier identifier = MinecraftChannelIdentifier.create(id[0], id[1]);
		// Only channels a plugin registered go through PluginMessageEvent; others pass straight on.
		if (channels.contains(identifier)
				&& !events.fire(new PluginMessageEvent(fromServer ? connection : player, identifier, data)).join().getResult().isAllowed()) {
			return false;
		}
		if (fromServer) {
			player.sendPluginMessage(identifier, data);
		} else {
			connection.sendPluginMessage(identifier, data);
		}
		return true;
	}

	// ---- Host: console lines ----

	@Override
	public void join(String name, String ip) {
		if (getPlayer(name).isPresent()) {
			Console.out("proxy", "error", name + " is already connected");
			return;
		}
		StandInPlayer player = new StandInPlayer(this, name, ip);
		// Velocity fires PreLoginEvent before LoginEvent and PostLoginEvent after it, but here
		// LoginEvent is the only login event a plugin sees.
		LoginEvent login = events.fire(new LoginEvent(player)).join();
		if (player.closed) {
			return; // a plugin disconnected him during the login, which ends it
		}
		if (!login.getResult().isAllowed()) {
			player.out("kick", login.getResult().getReasonComponent().map(Output::plain).orElse(""));
			return;
		}
		players.put(player.getUniqueId(), player);
		Console.out("proxy", "info", name + " joined from " + ip + " (" + player.getUniqueId() + ")");
		connect(player, servers.values().iterator().next());
	}

	@Override
	public void quit(String name) {
		disconnected(player(name));
	}

	@Override
	public void chat(String name, String message) {
		StandInPlayer player = player(name);
		if (message.startsWith("/")) {
			playerCommand(name, message.substring(1));
			return;
		}
		PlayerChatEvent event = events.fire(new PlayerChatEvent(player, message)).join();
		if (!event.getResult().isAllowed()) {
			Console.out("proxy", "chat-denied", "<" + name + "> " + message);
			return;
		}
		// Chat goes on to the player's backend server.
		player.getCurrentServer().map(c -> ((StandInServer.Connection) c).server())
				.ifPresent(server -> server.out("chat", "<" + name + "> " + message));
	}

	@Override
	public void playerCommand(String name, String commandLine) {
		StandInPlayer player = player(name);
		String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
		switch (commands.execute(player, line)) {
			case DENIED_BY_EVENT -> Console.out("proxy", "command-denied", name + ": /" + line);
			// A command the proxy does not run (unknown, or not permitted) goes on to the backend server.
			case UNKNOWN, NO_PERMISSION -> player.getCurrentServer().map(c -> ((StandInServer.Connection) c).server())
					.ifPresent(server -> server.out("command", name + ": /" + line));
			default -> {
			}
		}
	}

	@Override
	public void consoleCommand(String commandLine) {
		switch (commands.execute(console, commandLine)) {
			case UNKNOWN -> console.out("chat", "Unknown command: " + commandLine);
			case DENIED_BY_EVENT -> Console.out("proxy", "command-denied", "console: " + commandLine);
			default -> {
			}
		}
	}

	@Override
	public void switchServer(String name, String server) {
		StandInServer target = servers.get(server);
		if (target == null) {
			Console.out("proxy", "error", "no server " + server + " (servers: " + String.join(", ", servers.keySet()) + ")");
			return;
		}
		connect(player(name), target);
	}

	/** Console lines of this host: "perm <name> <node>", "group <name> <group>", "nodes <name>", "msg <name> <channel> [text]". */
	@Override
	public boolean extra(String line) {
		String[] w = line.split(" ", 4);
		switch (w[0]) {
			case "perm" -> LuckPermsStandIn.perm(w[1], w[2]);
			case "group" -> LuckPermsStandIn.group(w[1], w[2]);
			case "nodes" -> LuckPermsStandIn.nodes(w[1]);
			case "msg" -> {
				if (!pluginMessage(w[1], false, w[2], (w.length > 3 ? w[3] : "").getBytes(StandardCharsets.UTF_8))) {
					Console.out("proxy", "handled", "plugin message of " + w[1] + " on " + w[2]);
				}
			}
			default -> {
				return false;
			}
		}
		return true;
	}

	@Override
	public synchronized void stop() {
		if (stopped) {
			return;
		}
		stopped = true;
		List.copyOf(players.values()).forEach(this::disconnected);
		events.fire(new ProxyShutdownEvent());
		scheduler.shutdown();
		Console.out("proxy", "info", "stopped");
	}

	private void connect(StandInPlayer player, StandInServer server) {
		player.getCurrentServer().map(c -> ((StandInServer.Connection) c).server()).ifPresent(old -> old.leave(player));
		player.connect(server);
		Console.out("proxy", "info", player.getUsername() + " is on " + server.getServerInfo().getName());
		// Only ServerPostConnectEvent is fired, while Velocity first fires ServerPreConnectEvent,
		// where a plugin can deny or redirect the connection, and then ServerConnectedEvent.
		events.fire(new ServerPostConnectEvent(player));
	}

	void disconnected(StandInPlayer player) {
		if (players.remove(player.getUniqueId()) == null) {
			return;
		}
		player.getCurrentServer().map(c -> ((StandInServer.Connection) c).server()).ifPresent(server -> server.leave(player));
		Console.out("proxy", "info", player.getUsername() + " left");
		events.fire(new DisconnectEvent(player));
	}

	// ---- ProxyServer ----

	@Override
	public Optional<Player> getPlayer(String username) {
		return players.values().stream().filter(p -> p.getUsername().equalsIgnoreCase(username)).map(Player.class::cast).findFirst();
	}

	@Override
	public Optional<Player> getPlayer(UUID uuid) {
		return Optional.ofNullable(players.get(uuid));
	}

	@Override
	public Collection<Player> getAllPlayers() {
		return List.copyOf(players.values());
	}

	@Override
	public Optional<RegisteredServer> getServer(String name) {
		return Optional.ofNullable(servers.get(name));
	}

	@Override
	public Collection<RegisteredServer> getAllServers() {
		return List.copyOf(servers.values());
	}

	@Override
	public ConsoleCommandSource getConsoleCommandSource() {
		return console;
	}

	@Override
	public CommandManager getCommandManager() {
		return commands;
	}

	@Override
	public EventManager getEventManager() {
		return events;
	}

	@Override
	public Scheduler getScheduler() {
		return scheduler;
	}

	@Override
	public ChannelRegistrar getChannelRegistrar() {
		return identifiers -> channels.addAll(List.of(identifiers));
	}

	// ---- console program ----

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: standin.velocity.VelocityStandIn <pluginJar> <runFolder>");
			System.exit(2);
		}
		Path jar = Paths.get(args[0]);
		Path runFolder = Paths.get(args[1]);
		Files.createDirectories(runFolder.resolve("plugins"));
		Files.copy(jar, runFolder.resolve("plugins").resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
		GarnoTiaApiStandIn api = GarnoTiaApiStandIn.start(Integer.getInteger("gsauth.api.port", 8089), System.getProperty("gsauth.api.key", "standin-api-key"), System.getProperty("gsauth.guild.id", "standinguild"));
		VelocityStandIn proxy = start(runFolder);
		Console.run(proxy, api, System.in);
		proxy.stop();
		api.stop();
		System.exit(0);
	}
}
