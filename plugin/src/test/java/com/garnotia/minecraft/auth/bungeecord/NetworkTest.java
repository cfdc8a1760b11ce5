/*
 * Runs the proxy plugin with a Paper server in node mode as its "lobby", linked by a network
 * object that carries plugin messages between them. The tests check that the backend's
 * restrictions follow the gsauth:control messages the proxy sends. Both sides are opened in one
 * try-with-resources, which closes them in reverse order.
 */
package com.garnotia.minecraft.auth.bungeecord;

import com.garnotia.minecraft.auth.paper.PaperTestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.luckperms.LuckPermsStandIn;
import standin.network.NetworkStandIn;

import static com.garnotia.minecraft.auth.bungeecord.BungeeTestProxy.await;
import static com.garnotia.minecraft.auth.bungeecord.BungeeTestProxy.uuid;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * GSAuthBungeecord on the BungeeCord stand-in with GSAuthPaper in node mode as its "lobby" backend: the proxy drives
 * the backend over gsauth:control.
 */
class NetworkTest {

    @TempDir
    Path run;

    /** Whether the backend let the player chat (a cancelled chat is printed by the backend). */
    private static boolean chats(PaperTestServer lobby, String name, String text) {
        lobby.paper.chat(name, text);
        // received() returns a list and contains() needs an equal element. So only the exact line,
        // for example "cancelled: chat of Nelly: hello", counts as a blocked chat.
        return !lobby.paper.received("server").contains("cancelled: chat of " + name + ": " + text);
    }

    @Test
    void backendFollowsTheProxysLoginOfARequiredPlayer() throws Exception {
        try (PaperTestServer lobby = new PaperTestServer(run.resolve("lobby"), true, "single-server: false");
             BungeeTestProxy b = new BungeeTestProxy(run.resolve("proxy")).keyed().start()) {
            new NetworkStandIn(b.proxy, lobby.paper);
            LuckPermsStandIn.perm("Nelly", "garnotia.required.limited");

            b.proxy.join("Nelly", null);
            // Status (1), required flag (3) and the invite's QR code (4) reach the backend, which shows the map.
            lobby.awaitLine("Nelly", "plugin-message: gsauth:control {\"type\":1");
            lobby.awaitLine("Nelly", "plugin-message: gsauth:control {\"type\":3,\"content\":\"true\"}");
            lobby.awaitLine("Nelly", "map: map #");
            assertFalse(lobby.paper.placeBlock("Nelly"));
            assertFalse(chats(lobby, "Nelly", "hello"));

            assertTrue(b.api.acceptInvite("Nelly", "member-nelly", "adult"));
            lobby.awaitLine("Nelly", "plugin-message: gsauth:control {\"type\":5");
            lobby.awaitLine("Nelly", "packet: destroy");
            // The backend applies the proxy's status asynchronously, so the test polls before
            // checking block placing and chat.
            await(() -> lobby.plugin.getApi().isAuthenticated(uuid("Nelly")));
            assertTrue(lobby.paper.placeBlock("Nelly"));
            assertTrue(chats(lobby, "Nelly", "hello again"));
        }
    }

    @Test
    void proxyConsoleSwitchesTheBackendChecksAndPlayersCannotSpoofControlMessages() throws Exception {
        try (PaperTestServer lobby = new PaperTestServer(run.resolve("lobby"), true, "single-server: false");
             BungeeTestProxy b = new BungeeTestProxy(run.resolve("proxy")).keyed().start()) {
            new NetworkStandIn(b.proxy, lobby.paper);
            LuckPermsStandIn.perm("Nico", "garnotia.required.limited");
            b.proxy.join("Nico", null);
            lobby.awaitLine("Nico", "map: map #");

            // A status claiming "authenticated" sent by the player's client stops at the proxy.
            String spoof = "{\"type\":1,\"content\":\"{\\\"identity\\\":{\\\"uuid\\\":\\\"" + uuid("Nico") + "\\\",\\\"username\\\":\\\"Nico\\\"},\\\"authenticated\\\":true}\"}";
            b.proxy.pluginMessage("Nico", "gsauth:control", spoof.getBytes(StandardCharsets.UTF_8));
            assertTrue(b.got("proxy", "cancelled: plugin message of Nico on gsauth:control"));
            // Neither the message nor its "authenticated":true reached the backend, and Nico stays
            // restricted there.
            assertFalse(lobby.paper.received("Nico").stream().anyMatch(l -> l.contains("authenticated\\\":true")));
            assertFalse(lobby.plugin.getApi().isAuthenticated(uuid("Nico")));
            assertFalse(lobby.paper.placeBlock("Nico"));

            // gsdisable sends type 2 with "true" to the backend, which then lets even an
            // unauthenticated required player build and chat.
            b.proxy.consoleCommand("gsdisable");
            lobby.awaitLine("Nico", "plugin-message: gsauth:control {\"type\":2,\"content\":\"true\"}");
            assertTrue(lobby.paper.placeBlock("Nico"));
            assertTrue(chats(lobby, "Nico", "free"));

            // Enabling does not restrict players already online again (N2), so a new required player shows it.
            b.proxy.consoleCommand("gsenable");
            lobby.awaitLine("Nico", "plugin-message: gsauth:control {\"type\":2,\"content\":\"false\"}");
            LuckPermsStandIn.perm("Noor", "garnotia.required.limited");
            b.proxy.join("Noor", null);
            lobby.awaitLine("Noor", "map: map #");
            // Noor joined after gsenable, so the restored checks apply to her.
            assertFalse(lobby.paper.placeBlock("Noor"));
            assertFalse(chats(lobby, "Noor", "let me"));
        }
    }
}
