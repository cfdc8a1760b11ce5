package com.garnotia.minecraft.auth.velocity;

import com.garnotia.minecraft.auth.common.DataTestCore;
import com.garnotia.minecraft.auth.velocity.event.GSAuthAuthenticatedEvent;
import com.garnotia.minecraft.auth.velocity.event.GSAuthKickEvent;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.garnotia.GarnoTiaApiStandIn;
import standin.luckperms.LuckPermsStandIn;
import standin.velocity.VelocityStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * GSAuthVelocity on the Velocity stand-in, with MariaDB (database gsauth_velocity_test) and the GarnoTia API stand-in.
 */
class GSAuthVelocityTest {

    @TempDir
    Path run;

    private final GarnoTiaApiStandIn api = GarnoTiaApiStandIn.start(0, "velocity-key", "velocityguild");
    /**
     * Set by start; it stays null if a test fails before the proxy is up, which is why stop checks
     * it.
     */
    private VelocityStandIn proxy;

    @AfterEach
    void stop() {
        if (proxy != null) proxy.stop();
        api.stop();
    }

    /** Writes config.yml (and keyinput.txt when keyed), then starts the proxy with GSAuthVelocity. */
    private GSAuthVelocity start(boolean keyed, boolean aliases) throws Exception {
        // createDirectories succeeds when the folder already exists, so titleStaysForItsTime can
        // put messages.yml there before calling start.
        Path data = Files.createDirectories(run.resolve("plugins/gsauth-velocity"));
        int webhookPort;
        // Port 0 lets the system pick a free port, which is read and released again so the webhook
        // URL has a concrete port.
        try (ServerSocket socket = new ServerSocket(0)) {
            webhookPort = socket.getLocalPort();
        }
        // The final empty string makes the joined text end with a newline, and the boolean aliases
        // is written as true or false.
        Files.writeString(data.resolve("config.yml"), String.join("\n",
                "enable-command-aliases: " + aliases,
                "authentication:",
                "  api-url: " + api.baseUrl(),
                "  webhook:",
                "    url: http://127.0.0.1:" + webhookPort + "/",
                "db:",
                "  type: MariaDB",
                "  connection-string: " + DataTestCore.freshDatabase("gsauth_velocity_test"),
                "  user: gsauth",
                "  password: gsauth", ""));
        if (keyed) {
            Files.writeString(data.resolve("keyinput.txt"), "api-key=velocity-key" + System.lineSeparator() + "guild-id=velocityguild" + System.lineSeparator());
        }
        // The plugin is fetched by the id gsauth-velocity, the same name as its data folder.
        proxy = VelocityStandIn.start(run, GSAuthVelocity.class);
        return (GSAuthVelocity) proxy.plugin("gsauth-velocity");
    }

    /**
     * Checks the condition up to 200 times, 100 ms apart (about 20 s), then asserts it once more,
     * so success on the last wait still passes.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void startWithoutKeysWritesTheFilesAndKeepsTheCoreOnLocalData() throws Exception {
        GSAuthVelocity plugin = start(false, false);

        Path data = run.resolve("plugins/gsauth-velocity");
        // keyinput.txt is expected even without keys, so the plugin itself creates it when it is
        // absent.
        for (String file : List.of("config.yml", "messages.yml", "lang/en-US.yml", "keyinput.txt")) {
            assertTrue(Files.exists(data.resolve(file)), file);
        }
        // Without a language in the written config, the saved file ends up holding language:
        // en-US.
        assertTrue(Files.readString(data.resolve("config.yml")).contains("language: en-US"));
        // The API reaches the core's storage (which does not know this player) instead of answering for a missing core.
        assertThrows(IllegalArgumentException.class, () -> plugin.getApi().ban(UUID.randomUUID(), new UUID(0, 0), null, "other", false, "test"));
        // No listeners and no commands without keys.
        assertEquals(List.of(), proxy.tabComplete(null, "gs"));
    }

    @Test
    void commandsAreRegisteredWithAliasesAndRunOnlyWithTheirPermission() throws Exception {
        GSAuthVelocity plugin = start(true, true);
        // With aliases on, both the gs-prefixed name and the short alias are offered.
        assertTrue(proxy.tabComplete(null, "gsk").contains("gskick"));
        assertTrue(proxy.tabComplete(null, "kic").contains("kick"));

        proxy.join("Bob", "127.0.0.1");
        proxy.join("Carol", "127.0.0.1");
        // Waits until the plugin's API knows Carol's UUID, so that kicking her by name can resolve
        // her.
        await(() -> plugin.getApi().findUuid("Carol").join().isPresent());
        // Without gsauth.kick the proxy does not run the command and passes it on to the backend server.
        proxy.playerCommand("Bob", "kick Carol other spam");
        assertTrue(proxy.server("lobby").received().contains("command: Bob: /kick Carol other spam"));
        // Carol got no kick line, so the denied command left her connected.
        assertTrue(proxy.player("Carol").received().stream().noneMatch(line -> line.startsWith("kick:")));

        LuckPermsStandIn.perm("Bob", "gsauth.kick");
        proxy.playerCommand("Bob", "kick Carol other spam");
        // An empty result means the permitted kick removed Carol from the proxy.
        assertTrue(proxy.getPlayer("Carol").isEmpty());
        // The kicker is compared by identity with the proxy's own player object for Bob.
        assertTrue(proxy.pluginEvents().stream().anyMatch(e -> e instanceof GSAuthKickEvent kick && kick.getKicker() == proxy.player("Bob")));
    }

    @Test
    void requiredPlayerLinksThroughTheInviteAndIsAuthenticated() throws Exception {
        GSAuthVelocity plugin = start(true, false);
        assertFalse(proxy.tabComplete(null, "kic").contains("kick"), "aliases are off by default");
        // Group vip together with garnotia.required.vip makes Alice a required player, as in the
        // Paper onboarding test.
        LuckPermsStandIn.group("Alice", "vip");
        LuckPermsStandIn.perm("Alice", "garnotia.required.vip");
        LuckPermsStandIn.perm("Alice", "gsauth.message.success");

        proxy.join("Alice", "127.0.0.1");
        // Until verified, a required player's chat and commands do not reach the backend server.
        proxy.chat("Alice", "hello");
        proxy.playerCommand("Alice", "spawn");
        // Both her command and her chat line are looked for, and neither may have reached the
        // lobby.
        assertEquals(List.of(), proxy.server("lobby").received().stream().filter(line -> line.contains("Alice: /spawn") || line.contains("<Alice>")).toList());

        assertTrue(api.acceptInvite("Alice", "member-1", "adult"));
        // Authentication is awaited through the plugin's event rather than assumed right after the
        // invite is accepted.
        await(() -> proxy.pluginEvents().stream().anyMatch(e -> e instanceof GSAuthAuthenticatedEvent authed && authed.getPlayer() == proxy.player("Alice")));
        // The QR code went to Alice's backend server over gsauth:control.
        assertTrue(proxy.server("lobby").received().stream().anyMatch(line -> line.startsWith("plugin-message: gsauth:control") && line.contains("data:image/png;base64")));
        assertTrue(plugin.getApi().isAuthenticated(proxy.player("Alice").getUniqueId()));
        // The same command as before now reaches the lobby, showing that the hold is lifted once
        // she is authenticated.
        proxy.playerCommand("Alice", "spawn");
        assertTrue(proxy.server("lobby").received().contains("command: Alice: /spawn"));
    }

    @Test
    void titleStaysForItsTime() throws Exception {
        // Written before start so the plugin reads this messages.yml instead of its default.
        // title-time is given as 3.
        Files.writeString(Files.createDirectories(run.resolve("plugins/gsauth-velocity")).resolve("messages.yml"), String.join("\n",
                "messages:", "  first-join:", "    title-enabled: true", "    title-message: Hello", "    title-time: 3", ""));
        start(true, false);
        LuckPermsStandIn.group("Vic", "vip");
        LuckPermsStandIn.perm("Vic", "garnotia.required.vip");
        proxy.join("Vic", "127.0.0.1");
        // Waits for any title-times line first, so the exact check below fails with a plain
        // assertion rather than a timing race.
        await(() -> proxy.player("Vic").received().stream().anyMatch(line -> line.startsWith("title-times: ")));
        // The title time of 3 becomes a 3000 ms stay, with 1000 ms fade-in and fade-out.
        assertTrue(proxy.player("Vic").received().contains("title-times: fade-in 1000, stay 3000, fade-out 1000 ms"));
    }
}
