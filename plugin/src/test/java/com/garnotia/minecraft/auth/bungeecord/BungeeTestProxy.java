package com.garnotia.minecraft.auth.bungeecord;

import com.garnotia.minecraft.auth.common.DataTestCore;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.bungee.BungeeStandIn;
import standin.garnotia.GarnoTiaApiStandIn;
import standin.luckperms.LuckPermsStandIn;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * GSAuthBungeecord on the BungeeCord stand-in with MariaDB (database gsauth_bungee_test), the GarnoTia API stand-in
 * and LuckPerms (groups "unverified", the not-authenticated group, and "limited"). Player names must differ between
 * tests: the LuckPerms stand-in keeps its users for the whole run.
 */
final class BungeeTestProxy implements AutoCloseable {

    final GarnoTiaApiStandIn api = GarnoTiaApiStandIn.start(0, "bungee-key", "bungeeguild");
    final Path data;
    final int webhookPort;
    /** The JDBC URL of the plugin's database. */
    final String jdbcUrl = DataTestCore.freshDatabase("gsauth_bungee_test");
    BungeeStandIn proxy;
    GSAuthBungeecord plugin;

    BungeeTestProxy(Path run, String... config) throws Exception {
        this(run, 1, config);
    }

    /** Writes config.yml (connection settings, the re-auth window, then the given lines) into run/plugins/GSAuth. */
    BungeeTestProxy(Path run, int reauthMinutes, String... config) throws Exception {
        data = Files.createDirectories(run.resolve("plugins/GSAuth"));
        try (ServerSocket socket = new ServerSocket(0)) {
            webhookPort = socket.getLocalPort();
        }
        List<String> lines = new ArrayList<>(List.of(
                "not-authenticated:",
                "  permissions-override-group: unverified",
                "authentication:",
                "  minutes-until-reauth-needed: " + reauthMinutes,
                "  api-url: " + api.baseUrl(),
                "  webhook:",
                "    url: http://127.0.0.1:" + webhookPort + "/",
                "db:",
                "  type: MariaDB",
                "  connection-string: " + jdbcUrl,
                "  user: gsauth",
                "  password: gsauth"));
        lines.addAll(List.of(config));
        write("config.yml", lines.toArray(new String[0]));
    }

    /** Writes a file of the plugin's data folder. */
    BungeeTestProxy write(String file, String... lines) throws Exception {
        Files.createDirectories(data.resolve(file).getParent());
        Files.writeString(data.resolve(file), String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
        return this;
    }

    BungeeTestProxy keyed() throws Exception {
        return write("keyinput.txt", "api-key=bungee-key", "guild-id=bungeeguild");
    }

    /** Starts the proxy and enables GSAuthBungeecord on it, as the proxy does from plugins/. */
    BungeeTestProxy start() throws Exception {
        proxy = BungeeStandIn.start(data.getParent().getParent().toFile());
        LuckPermsStandIn.install("unverified", "limited");
        plugin = proxy.enable(GSAuthBungeecord.class);
        return this;
    }

    void stop() {
        if (proxy != null) proxy.stop();
        proxy = null;
    }

    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Whether someone ("proxy", "console", a player, a server) received a line containing the text. */
    boolean got(String who, String text) {
        return proxy.received(who).stream().anyMatch(line -> line.contains(text));
    }

    void awaitLine(String who, String text) throws InterruptedException {
        await(() -> got(who, text));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @Override
    public void close() {
        stop();
        api.stop();
    }
}
