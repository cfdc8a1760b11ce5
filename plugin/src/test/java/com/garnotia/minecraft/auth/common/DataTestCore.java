/*
 * Builds a complete proxy-side plugin core for data tests against a freshly created MariaDB
 * database, with a throwaway folder holding the generated configuration. Host objects are replaced
 * by reflection proxies: each Sender records the messages and kick screens it receives, and every
 * event-factory call is logged as a line in events. Commands are captured while the registry
 * registers them and are run directly by name. Players come online through join, which stores the
 * player first, and leave the online map through quit; link attaches a guild member id to a stored
 * player. close shuts the core down, so each instance is meant for try-with-resources or a test
 * class's teardown.
 */
package com.garnotia.minecraft.auth.common;

import com.garnotia.minecraft.auth.bungeecord.abstraction.BungeecordLogger;
import com.garnotia.minecraft.auth.common.abstraction.IConsole;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.IPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.api.Category;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.commands.CommandRegistry;
import com.garnotia.minecraft.auth.common.commands.ICommand;
import com.garnotia.minecraft.auth.common.configuration.MessageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.ProxyConfiguration;
import com.garnotia.minecraft.auth.common.configuration.ProxyLanguageConfiguration;
import com.garnotia.minecraft.auth.common.event.EventFactory;
import com.garnotia.minecraft.auth.common.placeholder.BasePlaceholderService;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * The data tests' plugin: GSAuthPlugin.createProxy on MariaDB (scripts/mariadb.sh) with the common
 * CommandRegistry, players and console as a host would wrap them, all in one folder.
 */
public final class DataTestCore implements AutoCloseable {

    /**
     * Identifies the console: a Sender with this UUID is proxied as IConsole and passes every
     * permission check.
     */
    public static final UUID CONSOLE_UUID = new UUID(0, 0);

    public final GSAuthPlugin core;
    public final GSAuthApi api;
    public final Sender console;
    /**
     * One line per event-factory call, plus one line per unknown command passed to run; it is
     * thread-safe because events may fire off the test thread.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Online players keyed by their exact name; the IServer view answers only from this map, so a
     * player that has quit is stored but unreachable.
     */
    private final Map<String, Sender> players = new ConcurrentHashMap<>();
    /**
     * Commands keyed by their getName(); if two share a name, the later registration replaces the
     * earlier one.
     */
    private final Map<String, ICommand> byName = new ConcurrentHashMap<>();

    /**
     * A fresh, empty database of that name on the MariaDB of scripts/mariadb.sh (same port
     * setting); returns its JDBC URL. Builds into another output folder (-Dgsauth.target) get
     * their own database, so parallel builds do not share one.
     */
    public static String freshDatabase(String name) throws Exception {
        // The port comes from the GSAUTH_DB_PORT environment variable, falling back to 3306; the
        // URL ends in a slash so a database name can be appended.
        String server = "jdbc:mariadb://127.0.0.1:" + System.getenv().getOrDefault("GSAUTH_DB_PORT", "3306") + "/";
        // Takes the name of the folder that contains the compiled test classes; for a standard
        // build this is "target".
        String target = new File(DataTestCore.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile().getName();
        // Other output folders get a suffix in which each non-alphanumeric character becomes an
        // underscore, e.g. "gsauth_data_api" built into "build-2" becomes
        // "gsauth_data_api_build_2".
        name = target.equals("target") ? name : name + "_" + target.replaceAll("[^A-Za-z0-9]", "_");
        // Connects without a database so the test database can be dropped and recreated; anything
        // left over from an earlier run is discarded.
        try (var c = DriverManager.getConnection(server + "?user=gsauth&password=gsauth"); var st = c.createStatement()) {
            st.executeUpdate("DROP DATABASE IF EXISTS " + name);
            st.executeUpdate("CREATE DATABASE " + name);
        }
        return server + name;
    }

    public DataTestCore(File folder, String jdbcUrl, boolean ipBasedPunishments, String apiUrl) throws Exception {
        folder.mkdirs();
        // The generated config enables or disables address-based punishments and points
        // authentication at apiUrl; the webhook URL uses port 0, so it names no real listener.
        Files.writeString(new File(folder, "config.yml").toPath(), String.join("\n",
                "ip-based-punishments: " + ipBasedPunishments,
                "authentication:",
                "  api-url: " + apiUrl,
                "  webhook:",
                "    url: http://127.0.0.1:0/",
                "db:",
                "  type: MariaDB",
                "  connection-string: " + jdbcUrl,
                "  user: gsauth",
                "  password: gsauth", ""), StandardCharsets.UTF_8);
        // The core reads the API key and guild id from this file; the tests expect requests and
        // bans to use "data-key" and "DataGuild".
        Files.writeString(new File(folder, "keyinput.txt").toPath(), "api-key=data-key" + System.lineSeparator() + "guild-id=DataGuild");
        var logger = new BungeecordLogger(Logger.getLogger("data-test"));
        var config = new ProxyConfiguration(new File(folder, "config.yml"), logger);
        config.loadConfig();
        var messages = new MessageConfiguration(new File(folder, "messages.yml"), logger);
        messages.loadConfig();
        var lang = new ProxyLanguageConfiguration(new File(folder, "lang/en-US.yml"), logger);
        lang.loadConfig();
        // Category names resolve through the loaded language file, so this call comes after
        // lang.loadConfig().
        Category.loadLocalizedValues(lang, logger);
        // The console must exist before the IServer below is used, because getConsole reads
        // console.handle.
        console = new Sender("CONSOLE", CONSOLE_UUID, null, Set.of());
        IServer server = new IServer() {
            public List<IPlayer> getPlayers() { return players.values().stream().map(p -> (IPlayer) p.handle).toList(); }
            public Optional<IPlayer> getPlayer(UUID uuid) { return players.values().stream().filter(p -> p.uuid.equals(uuid)).map(p -> (IPlayer) p.handle).findFirst(); }
            // Looks up by exact map key, so a name lookup is case-sensitive.
            public Optional<IPlayer> getPlayer(String name) { return Optional.ofNullable(players.get(name)).map(p -> (IPlayer) p.handle); }
            public IConsole getConsole() { return (IConsole) console.handle; }
            // Server-dispatched commands go through the same lookup as test commands, so a command
            // whose name is not registered is only recorded.
            public void dispatchCommand(ISender sender, String cmd) { run(sender, cmd); }
        };
        // Every event method is logged as its name, its second argument and, if there are more
        // than three arguments, its fourth; the add result is discarded and null is returned.
        EventFactory eventFactory = (EventFactory) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{EventFactory.class},
                (proxy, method, args) -> events.add(method.getName() + " " + args[1] + (args.length > 3 ? " " + args[3] : "")) ? null : null);
        // Every plugin call returns null; the core is given nothing from the host plugin.
        IPlugin plugin = (IPlugin) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IPlugin.class}, (proxy, method, args) -> null);
        // orElseThrow makes construction fail at once when the core cannot be created, e.g. when
        // the database is unreachable.
        core = GSAuthPlugin.createProxy(server, plugin, config, messages, lang, logger, folder, eventFactory, null, null, new BasePlaceholderService()).orElseThrow();
        api = new GSAuthApi(core, server);
        // The subclass keeps registerCommands' own setup but diverts each registration into byName
        // instead of the host's command system.
        new CommandRegistry(core, core.getReportLogManager(), core.getPlayerStorage(), config, server, core.getProfileService(), api, null, null, null, logger) {
            @Override
            protected void registerCommand(ICommand command) {
                byName.put(command.getName(), command);
            }
        }.registerCommands();
    }

    /**
     * Runs a command line as the sender; an unknown command (e.g. a LiteBans console command) is
     * only recorded.
     */
    public void run(ISender sender, String line) {
        // Splits on single spaces: the first word selects the command and the rest become its
        // arguments, so "gsban Alice hacking x-ray" runs gsban with three arguments.
        String[] words = line.split(" ");
        ICommand command = byName.get(words[0]);
        if (command == null) {
            events.add("command " + line);
            return;
        }
        command.execute(sender, Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * A player joining from the address: stored as the login flow stores it, then online.
     */
    public Sender join(String name, String hostAddress, String... permissions) {
        // The UUID is derived from the UTF-8 name, so joining the same name again, even from
        // another address, gives the same player.
        Sender player = new Sender(name, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), hostAddress, Set.of(permissions));
        // join() blocks until the stored entry exists, so commands and lookups issued right after
        // joining can find it.
        core.getPlayerStorage().getOrCreate(player.identity()).join();
        // A second join under the same name replaces the earlier Sender in the online map.
        players.put(name, player);
        return player;
    }

    public void quit(String name) {
        players.remove(name);
    }

    /**
     * Links the player to a guild member, as the guildInvite webhook does.
     */
    public void link(Sender player, String guildMemberId) {
        // The player must already be stored, e.g. through join; otherwise orElseThrow fails the
        // call.
        var entry = core.getPlayerStorage().get(player.identity()).join().orElseThrow();
        entry.setGuildMemberId(guildMemberId);
        core.getPlayerStorage().update(entry).join();
    }

    /**
     * Polls up to 300 times at 100 ms intervals, about 30 seconds in all, and returns without
     * error on timeout, so callers must assert the condition afterwards.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(100);
        }
    }

    @Override
    public void close() {
        core.shutdown();
    }

    /**
     * A player or the console: what it is sent, its kick screen, its permissions.
     */
    public static final class Sender {
        public final String name;
        public final UUID uuid;
        public final String hostAddress;
        /**
         * Plain text of every message, in the order received; it is thread-safe because replies
         * may arrive from other threads.
         */
        public final List<String> messages = new CopyOnWriteArrayList<>();
        /**
         * Plain text of the last kick screen, or null if the player was never kicked; volatile so
         * a kick made on another thread is visible to the test.
         */
        public volatile String kickedWith;
        public final ISender handle;
        private final Set<String> permissions;

        Sender(String name, UUID uuid, String hostAddress, Set<String> permissions) {
            this.name = name;
            this.uuid = uuid;
            this.hostAddress = hostAddress;
            this.permissions = permissions;
            // Method names are dispatched by hand; any method not listed throws
            // UnsupportedOperationException, so an unexpected call made by the core fails the test
            // instead of passing silently.
            InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
                // Components are flattened to plain text and strings are stored as they are; the
                // add result is discarded and null is returned.
                case "sendMessage" -> messages.add(args[0] instanceof Component c ? text(c) : (String) args[0]) ? null : null;
                case "kick" -> {
                    kickedWith = text((Component) args[0]);
                    yield null;
                }
                // The console passes every check; a player passes only for the exact permission
                // strings it joined with.
                case "hasPermission" -> uuid.equals(CONSOLE_UUID) || permissions.contains((String) args[0]);
                case "identity" -> identity();
                case "getLocale" -> Locale.US;
                // Equality and hash codes are by proxy identity, so two Senders with the same name
                // are still different senders.
                case "same" -> proxy == args[0];
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                case "toString" -> name;
                default -> throw new UnsupportedOperationException(method.getName());
            };
            Class<?> type = uuid.equals(CONSOLE_UUID) ? IConsole.class : IPlayer.class;
            this.handle = (ISender) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, handler);
        }

        public UserIdentity identity() {
            return JavaUserIdentity.of(uuid, name, hostAddress);
        }

        /**
         * The last message sent, "" before any.
         */
        public String last() {
            return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
        }

        public List<String> since(int index) {
            // Returns a copy of the messages from index to the end; for ten messages, since(8)
            // gives the last two. An index beyond the size throws.
            return new ArrayList<>(messages.subList(index, messages.size()));
        }

        private static String text(Component component) {
            // Serializes with section-sign color codes and then strips each section sign together
            // with the character after it, so a colored "§cBanned" becomes "Banned".
            return LegacyComponentSerializer.legacySection().serialize(component).replaceAll("§.", "");
        }
    }
}
