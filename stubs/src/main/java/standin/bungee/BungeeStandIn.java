// Stand-in for the BungeeCord proxy program: a ProxyServer around the REAL bungeecord-api PluginManager,
// with two backend servers (lobby, game), players, a scheduler and a console.
package standin.bungee;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.AsyncEvent;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Event;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.event.EventBus;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import standin.console.Console;
import standin.console.Host;
import standin.garnotia.GarnoTiaApiStandIn;
import standin.luckperms.LuckPermsStandIn;

public final class BungeeStandIn extends ProxyServer implements Host {
	/** Read by Adventure's BungeeAudiences through reflection (it adds its serializers to it). */
	private final Gson gson = new Gson();
	private final Logger logger = Logger.getLogger("BungeeCord");
	private final File pluginsFolder;
	private final Yaml yaml;
	private final PluginManager pluginManager;
	private final StandInScheduler scheduler = new StandInScheduler();
	private final Map<String, StandInServer> servers = new LinkedHashMap<>();
	private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
	private final Map<String, List<String>> received = new ConcurrentHashMap<>();
	private final Set<String> channels = ConcurrentHashMap.newKeySet();
	private final CommandSender console;
	private final ProxyConfig config;

	private BungeeStandIn(File pluginsFolder) {
		this.pluginsFolder = pluginsFolder;
		Constructor constructor = new Constructor(new LoaderOptions());
		constructor.getPropertyUtils().setSkipMissingProperties(true);
		this.yaml = new Yaml(constructor);
		this.pluginManager = new PluginManager(this, yaml, new EventBus(logger) {
			@Override
			public void post(Object event) {
				// Events of the plugin itself are printed; the proxy's own events show through their outcome.
				if (!event.getClass().getName().startsWith("net.md_5.")) print("proxy", "event", describe(event));
				super.post(event);
			}
		}, null);
		servers.put("lobby", new StandInServer(this, "lobby"));
		servers.put("game", new StandInServer(this, "game"));
		this.console = Proxies.of(CommandSender.class, "CONSOLE", (m, a) -> switch (m) {
			case "getName" -> "CONSOLE";
			case "sendMessage" -> {
				print("console", "chat", Proxies.text(a[0]));
				yield null;
			}
			case "sendMessages" -> {
				for (String s : (String[]) a[0]) print("console", "chat", s);
				yield null;
			}
			case "hasPermission" -> true;
			default -> throw Proxies.unsupported(CommandSender.class, m);
		});
		// Gives fixed answers: command logging is off and no commands are disabled, whatever a
		// config.yml holds; real BungeeCord reads both from its config.yml, and every other getter
		// here throws.
		this.config = Proxies.of(ProxyConfig.class, "config", (m, a) -> switch (m) {
			case "isLogCommands" -> false;
			case "getDisabledCommands" -> List.of();
			default -> throw Proxies.unsupported(ProxyConfig.class, m);
		});
	}

	/**
	 * Creates the proxy for a run folder (plugins go to runFolder/plugins) and makes it the ProxyServer instance,
	 * replacing an earlier stand-in of the same JVM (tests).
	 */
	public static BungeeStandIn start(File runFolder) {
		File plugins = new File(runFolder, "plugins");
		plugins.mkdirs();
		BungeeStandIn proxy = new BungeeStandIn(plugins);
		LuckPermsStandIn.install();
		Host.setUpLiteBans();
		try {
			Field instance = ProxyServer.class.getDeclaredField("instance");
			instance.setAccessible(true);
			// Clears the static instance first because ProxyServer.setInstance rejects a second
			// instance, so a later start in the same JVM would fail without this step.
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ProxyServer.setInstance(proxy);
		return proxy;
	}

	/** Loads and enables the plugin jars in the plugins folder through the real PluginManager. */
	public void loadPlugins() {
		pluginManager.detectPlugins(pluginsFolder);
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
	}

	/**
	 * For tests, whose plugin classes sit on the class path, where Plugin() refuses to run: creates the plugin
	 * through Plugin's initialization constructor with the bungee.yml found next to the class, registers it with
	 * the PluginManager and runs onLoad and onEnable.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Plugin> T enable(Class<T> main) throws ReflectiveOperationException {
		PluginDescription description;
		try (InputStream in = main.getClassLoader().getResourceAsStream("bungee.yml")) {
			description = yaml.loadAs(in, PluginDescription.class);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		java.lang.reflect.Constructor<?> initConstructor = Plugin.class.getDeclaredConstructor(ProxyServer.class, PluginDescription.class);
		T plugin = main.cast(sun.reflect.ReflectionFactory.getReflectionFactory().newConstructorForSerialization(main, initConstructor).newInstance(this, description));
		Method init = Plugin.class.getDeclaredMethod("init", ProxyServer.class, PluginDescription.class);
		init.setAccessible(true);
		init.invoke(plugin, this, description);
		Field plugins = PluginManager.class.getDeclaredField("plugins");
		plugins.setAccessible(true);
		((Map<String, Plugin>) plugins.get(pluginManager)).put(description.getName(), plugin);
		plugin.onLoad();
		plugin.onEnable();
		return plugin;
	}

	/** Every line printed for a player (or "console", "proxy", a server name), as "kind: text". */
	public List<String> received(String who) {
		return received.computeIfAbsent(who, k -> new CopyOnWriteArrayList<>());
	}

	/** A backend server by name ("lobby", "game"), e.g. to attach a Backend. */
	public StandInServer server(String name) {
		return servers.get(name);
	}

	void print(String who, String kind, String text) {
		received(who).add(kind + ": " + text);
		Console.out(who, kind, text);
	}

	private static String describe(Object event) {
		StringBuilder sb = new StringBuilder(event.getClass().getSimpleName());
		Method[] getters = event.getClass().getMethods();
		Arrays.sort(getters, Comparator.comparing(Method::getName));
		for (Method m : getters) {
			if (m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class && m.getDeclaringClass() != Event.class && (m.getName().startsWith("get") || m.getName().startsWith("is"))) {
				try {
					sb.append(' ').append(m.getName().replaceFirst("^(get|is)", "")).append('=').append(m.invoke(event));
				} catch (ReflectiveOperationException e) {
					sb.append(' ').append(m.getName()).append("=?");
				}
			}
		}
		return sb.toString();
	}

	private <E extends AsyncEvent<E>> E fire(Function<Callback<E>, E> event) {
		CompletableFuture<E> done = new CompletableFuture<>();
		// Waits on the callback for up to 60 seconds, so the caller blocks until every intent
		// registered on the event completes; BungeeCord itself goes on from the callback without
		// blocking.
		pluginManager.callEvent(event.apply((result, error) -> done.complete(result)));
		try {
			return done.get(60, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new IllegalStateException("event did not complete", e);
		}
	}

	private StandInPlayer online(String name) {
		StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT));
		if (p == null) throw new IllegalArgumentException(name + " is not online");
		return p;
	}

	void kick(StandInPlayer p, String reason) {
		if (!p.connected) return; // a player already gone is not disconnected again
		print(p.name, "kick", reason);
		quit(p.name);
	}

	private void connect(StandInPlayer p, ServerInfo target) {
		// Fires only ServerSwitchEvent; BungeeCord also fires ServerConnectEvent, where plugins
		// may change the target or cancel, and ServerConnectedEvent before the switch.
		StandInServer to = servers.get(target.getName());
		StandInServer from = p.server;
		if (!to.join(p.player)) {
			if (from == null) quit(p.name);
			return;
		}
		if (from != null) from.quit(p.player);
		p.server = to;
		p.serverConnection = to.connection(p.player);
		pluginManager.callEvent(new ServerSwitchEvent(p.player, from == null ? null : from.info));
	}

	// ---- Host: what a console line (or a test) does ----

	@Override
	public void join(String name, String ip) {
		StandInPlayer p = new StandInPlayer(this, name, ip == null ? "127.0.0.1" : ip);
		LoginEvent login = fire(done -> new LoginEvent(p.connection, done));
		if (login.isCancelled()) {
			print(name, "kick", Proxies.text(login.getReason()));
			return;
		}
		players.put(name.toLowerCase(Locale.ROOT), p);
		PostLoginEvent post = fire(done -> new PostLoginEvent(p.player, servers.get("lobby").info, done));
		if (p.connected) connect(p, post.getTarget());
	}

	@Override
	public void quit(String name) {
		StandInPlayer p = online(name);
		players.remove(name.toLowerCase(Locale.ROOT));
		p.connected = false;
		pluginManager.callEvent(new PlayerDisconnectEvent(p.player));
		if (p.server != null) p.server.quit(p.player);
	}

	@Override
	public void chat(String name, String message) {
		StandInPlayer p = online(name);
		ChatEvent e = pluginManager.callEvent(new ChatEvent(p.player, p.serverConnection, message));
		if (e.isCancelled()) print("proxy", "cancelled", "chat of " + name + ": " + message);
		else p.server.chat(p.player, e.getMessage());
	}

	@Override
	public void playerCommand(String name, String commandLine) {
		StandInPlayer p = online(name);
		String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
		ChatEvent e = pluginManager.callEvent(new ChatEvent(p.player, p.serverConnection, "/" + line));
		if (e.isCancelled()) print("proxy", "cancelled", "command of " + name + ": /" + line);
		else if (!pluginManager.dispatchCommand(p.player, e.getMessage().substring(1))) p.server.command(p.player, e.getMessage().substring(1));
	}

	@Override
	public void consoleCommand(String commandLine) {
		if (!pluginManager.dispatchCommand(console, commandLine)) print("console", "chat", "Command not found: " + commandLine);
	}

	@Override
	public void switchServer(String name, String server) {
		StandInServer to = servers.get(server);
		if (to == null) throw new IllegalArgumentException("no server " + server);
		connect(online(name), to.info);
	}

	/** What the proxy does with a client's tab-complete request for a command: the PluginManager fills the suggestions. */
	@Override
	public List<String> tabComplete(String name, String partialLine) {
		List<String> suggestions = new ArrayList<>();
		// No TabCompleteEvent is fired; in BungeeCord, plugins get that event before the
		// PluginManager fills the suggestions.
		pluginManager.dispatchCommand(name == null ? console : online(name).player, partialLine, suggestions);
		return suggestions;
	}

	/** A plugin message a player's client sends toward its server: the proxy fires PluginMessageEvent first. */
	public void pluginMessage(String name, String channel, byte[] data) {
		StandInPlayer p = online(name);
		PluginMessageEvent e = pluginManager.callEvent(new PluginMessageEvent(p.player, p.serverConnection, channel, data));
		if (e.isCancelled()) print("proxy", "cancelled", "plugin message of " + name + " on " + channel);
		else p.server.receive(p.player, channel, data);
	}

	@Override
	public boolean extra(String line) {
		String[] w = line.split(" ", 4);
		switch (w[0]) {
			case "perm" -> LuckPermsStandIn.perm(w[1], w[2]);
			case "group" -> LuckPermsStandIn.group(w[1], w[2]);
			case "nodes" -> LuckPermsStandIn.nodes(w[1]);
			case "msg" -> pluginMessage(w[1], w[2], (w.length > 3 ? w[3] : "").getBytes(StandardCharsets.UTF_8));
			default -> {
				return false;
			}
		}
		return true;
	}

	@Override
	public void stop() {
		for (StandInPlayer p : players.values()) quit(p.name);
		for (Plugin plugin : pluginManager.getPlugins()) {
			try {
				plugin.onDisable();
			} catch (Throwable t) {
				logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), t);
			}
			pluginManager.unregisterListeners(plugin);
			pluginManager.unregisterCommands(plugin);
			scheduler.cancel(plugin);
		}
		scheduler.shutdown();
	}

	// ---- ProxyServer ----

	@Override
	public String getName() {
		return "BungeeCord stand-in";
	}

	@Override
	public String getVersion() {
		return "1.21-R0.4";
	}

	@Override
	public String getTranslation(String name, Object... args) {
		// Gives the key itself, plus the arguments when there are any, instead of BungeeCord's
		// translated message: getTranslation("kick", "x") returns kick [x].
		return args.length == 0 ? name : name + " " + Arrays.toString(args);
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return players.values().stream().map(p -> p.player).collect(Collectors.toList());
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT));
		return p == null ? null : p.player;
	}

	@Override
	public ProxiedPlayer getPlayer(java.util.UUID uuid) {
		return players.values().stream().filter(p -> p.uuid.equals(uuid)).map(p -> p.player).findFirst().orElse(null);
	}

	@Override
	public Map<String, ServerInfo> getServers() {
		Map<String, ServerInfo> map = new LinkedHashMap<>();
		servers.forEach((name, server) -> map.put(name, server.info));
		return map;
	}

	@Override
	public ServerInfo getServerInfo(String name) {
		StandInServer server = servers.get(name);
		return server == null ? null : server.info;
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public void registerChannel(String channel) {
		channels.add(channel);
	}

	@Override
	public void unregisterChannel(String channel) {
		channels.remove(channel);
	}

	@Override
	public Collection<String> getChannels() {
		return channels;
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public File getPluginsFolder() {
		return pluginsFolder;
	}

	@Override
	public TaskScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public int getOnlineCount() {
		return players.size();
	}

	@Override
	public Collection<String> getDisabledCommands() {
		return List.of();
	}

	@Override
	public ProxyConfig getConfig() {
		return config;
	}

	@Override
	public Title createTitle() {
		return new StandInTitle();
	}

	@Override
	public void stop(String reason) {
		// The reason is dropped: players leave through quit without being kicked with it, as
		// BungeeCord would do.
		stop();
	}

	@Override
	public String getGameVersion() {
		return "1.21";
	}

	@Override
	public int getProtocolVersion() {
		return StandInPlayer.PROTOCOL;
	}

	// Members of ProxyServer the plugin never calls.

	@Override
	public ConfigurationAdapter getConfigurationAdapter() {
		throw Proxies.unsupported(ProxyServer.class, "getConfigurationAdapter");
	}

	@Override
	public void setConfigurationAdapter(ConfigurationAdapter adapter) {
		throw Proxies.unsupported(ProxyServer.class, "setConfigurationAdapter");
	}

	@Override
	public ReconnectHandler getReconnectHandler() {
		throw Proxies.unsupported(ProxyServer.class, "getReconnectHandler");
	}

	@Override
	public void setReconnectHandler(ReconnectHandler handler) {
		throw Proxies.unsupported(ProxyServer.class, "setReconnectHandler");
	}

	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
		throw Proxies.unsupported(ProxyServer.class, "constructServerInfo");
	}

	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
		throw Proxies.unsupported(ProxyServer.class, "constructServerInfo");
	}

	@Override
	public void broadcast(String message) {
		// Throws, where BungeeCord sends the message to every player and to the console.
		throw Proxies.unsupported(ProxyServer.class, "broadcast");
	}

	@Override
	public void broadcast(BaseComponent... message) {
		throw Proxies.unsupported(ProxyServer.class, "broadcast");
	}

	@Override
	public void broadcast(BaseComponent message) {
		throw Proxies.unsupported(ProxyServer.class, "broadcast");
	}

	@Override
	public Collection<ProxiedPlayer> matchPlayer(String partialName) {
		throw Proxies.unsupported(ProxyServer.class, "matchPlayer");
	}

	@Override
	public Unsafe unsafe() {
		throw Proxies.unsupported(ProxyServer.class, "unsafe");
	}

	/**
	 * Args: plugin jar, run folder. Copies the jar to runFolder/plugins, starts the GarnoTia API stand-in
	 * (port, key and guild id from -Dgsauth.api.port, -Dgsauth.api.key, -Dgsauth.guild.id), loads the plugin and reads the console.
	 */
	public static void main(String[] args) throws Exception {
		if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
			System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
		}
		File jar = new File(args[0]);
		BungeeStandIn proxy = start(new File(args[1]));
		Files.copy(jar.toPath(), new File(proxy.getPluginsFolder(), jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		GarnoTiaApiStandIn api = GarnoTiaApiStandIn.start(Integer.getInteger("gsauth.api.port", 8089), System.getProperty("gsauth.api.key", "standin-api-key"), System.getProperty("gsauth.guild.id", "standinguild"));
		proxy.loadPlugins();
		Console.run(proxy, api, System.in);
		api.stop();
		System.exit(0);
	}
}
