/*
 * Boots GSAuthPaper inside PaperTestServer, whose paper side simulates players, commands, packets
 * and plugin messages. Every assertion reads the received(name) log of lines for a player, the
 * console or the server. The second constructor argument sets whether keys are present, and any
 * further strings are added as configuration lines. Tests that change messages.yml write it before
 * the server starts. Required players get the vip group and the garnotia.required.vip permission
 * through LuckPermsStandIn. Because effects arrive asynchronously, awaitLine and await poll until
 * the expected line or condition appears.
 */
package com.garnotia.minecraft.auth.paper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.luckperms.LuckPermsStandIn;

import static com.garnotia.minecraft.auth.paper.PaperTestServer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * GSAuthPaper on the Paper stand-in: start, QR map, placeholders, world limits, command permissions, mutes on signs
 * and books, node mode.
 */
class GSAuthPaperTest {

    @TempDir
    Path run;

    /**
     * Name-based UUID from "OfflinePlayer:" plus the name, the form that joined players are
     * compared against.
     */
    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A QR PNG (data URI) of 4 px modules, 119 px wide: 17 px of quiet zone on the left, 18 px on the right. */
    private static String oddQr() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The code is 21 modules wide, plus 8 modules of margin, which makes 29. ZXing picks the
        // largest whole module size that fits: 119 / 29 gives 4. That leaves 119 - 84 = 35 px of
        // padding, which integer division splits into 17 on the left and 18 on the right.
        MatrixToImageWriter.writeToStream(new QRCodeWriter().encode("hello", BarcodeFormat.QR_CODE, 119, 119), "PNG", png);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /**
     * Every test calls this before the player joins, so the plugin treats the player as required
     * from the start.
     */
    private static void required(String name) {
        LuckPermsStandIn.group(name, "vip");
        LuckPermsStandIn.perm(name, "garnotia.required.vip");
    }

    @Test
    void startWithoutKeysWritesTheFilesAndKeepsTheCoreOnLocalData() throws Exception {
        try (PaperTestServer s = new PaperTestServer(run, false)) {
            Path data = PaperTestServer.data(run);
            // Even without keys the plugin writes its default files, including keyinput.txt for
            // the keys to be entered.
            for (String file : List.of("config.yml", "messages.yml", "lang/en-US.yml", "keyinput.txt")) {
                assertTrue(Files.exists(data.resolve(file)), file);
            }
            assertTrue(Files.readString(data.resolve("config.yml")).contains("single-server: true"));
            // The API works on the core's storage, which does not know this player.
            assertThrows(IllegalArgumentException.class, () -> s.plugin.getApi().ban(UUID.randomUUID(), new UUID(0, 0), null, "other", false, "test"));
            // Without keys no commands are registered.
            s.paper.consoleCommand("gsban Someone other test");
            // The plugin's commands are missing, so the console gets the platform's
            // unknown-command reply.
            assertTrue(s.paper.received("console").contains("chat: Unknown command. Type \"/help\" for help."));
        }
    }

    @Test
    void qrMapIsShownToARequiredPlayerAndHiddenOnceLinked() throws Exception {
        try (PaperTestServer s = new PaperTestServer(run, true)) {
            required("Quinn");
            s.paper.join("Quinn", "127.0.0.1");
            // The frames are counted only after the map line has arrived.
            s.awaitLine("Quinn", "map: map #");
            // Four item frames above the player, each holding one quarter of the QR code.
            assertEquals(4, s.paper.received("Quinn").stream().filter(l -> l.startsWith("packet: spawn item_frame")).count());

            assertTrue(s.api.acceptInvite("Quinn", "member-quinn", "adult"));
            // Accepting the invite through the API leads to a destroy packet for the frames, and
            // separately to the player being authenticated.
            s.awaitLine("Quinn", "packet: destroy");
            await(() -> s.plugin.getApi().isAuthenticated(uuid("Quinn")));
        }
    }

    @Test
    void bossBarHasTheConfiguredColourAndStyle() throws Exception {
        Files.writeString(PaperTestServer.data(run).resolve("messages.yml"), String.join("\n",
                "messages:",
                "  first-join:",
                "    bossbar-enabled: true",
                "    bossbar-message: Scan the code",
                "    bossbar-color: RED",
                "    bossbar-style: SEGMENTED_10", ""));
        try (PaperTestServer s = new PaperTestServer(run, true)) {
            required("Bea");
            s.paper.join("Bea", "127.0.0.1");
            s.awaitLine("Bea", "bossbar: Scan the code");
            // The wait matches only the start of the line. The full line then checks that the
            // colour and style from messages.yml follow in brackets.
            assertTrue(s.paper.received("Bea").contains("bossbar: Scan the code [RED, SEGMENTED_10]"));
        }
    }

    @Test
    void placeholdersAreFilledInMessagesAndConsoleCommands() throws Exception {
        Files.writeString(PaperTestServer.data(run).resolve("messages.yml"), String.join("\n",
                "messages:",
                "  first-join:",
                "    chat-message: 'Hello %player_name% in %player_world%'",
                "    commands-enabled: true",
                "    commands: ['greet %player% %player_uuid%']", ""));
        try (PaperTestServer s = new PaperTestServer(run, true)) {
            required("Pat");
            s.paper.join("Pat", "127.0.0.1");
            // %player_name% and %player_world% are filled in the chat message, while the console
            // command gets %player% and %player_uuid%, with the UUID in the form uuid() builds.
            s.awaitLine("Pat", "chat: Hello Pat in world");
            s.awaitLine("console", "command: greet Pat " + uuid("Pat"));
        }
    }

    @Test
    void unverifiedRequiredPlayerIsHeldInTheWorld() throws Exception {
        // The two strings turn movement off for required players.
        try (PaperTestServer s = new PaperTestServer(run, true, "garnotia-required:", "  gs-required-allow-movement: false")) {
            required("Wendy");
            s.paper.join("Wendy", "127.0.0.1");
            s.paper.join("Bert", "127.0.0.1");
            // Waiting for Wendy's map shows the plugin has treated her as required before the
            // checks run.
            s.awaitLine("Wendy", "map: ");

            assertFalse(s.paper.move("Wendy", null, 5, 64, 5));
            assertFalse(s.paper.placeBlock("Wendy"));
            assertFalse(s.paper.breakBlock("Wendy", 1, 63, 1));
            assertFalse(s.paper.interact("Wendy", 1, 63, 1));
            assertFalse(s.paper.pickupItem("Wendy"));
            assertFalse(s.paper.dropItem("Wendy"));
            assertFalse(s.paper.damage("Wendy", null));
            // With Bert as the first party and Wendy as the second, the damage is refused as well.
            assertFalse(s.paper.damage("Bert", "Wendy"));
            // Players without the required group are not held.
            assertTrue(s.paper.move("Bert", null, 5, 64, 5));
            assertTrue(s.paper.placeBlock("Bert"));
        }
    }

    @Test
    void commandsNeedTheirPermissionAndStartLoginsWithTheRoomOff() throws Exception {
        try (PaperTestServer s = new PaperTestServer(run, true)) {
            s.paper.join("Bob", "127.0.0.1");
            s.paper.join("Ada", "127.0.0.1");
            s.paper.join("Fay", "127.0.0.1");
            // Fay joins last; once she is known, the commands below name players that have been
            // stored.
            await(() -> s.plugin.getApi().isKnown(uuid("Fay")));
            for (String command : List.of("gsreload", "gsverify Ada", "gscheck Ada")) s.paper.playerCommand("Bob", command);
            // Bob has no permissions yet, so each of the three commands gets the denial line.
            await(() -> s.paper.received("Bob").stream().filter(l -> l.startsWith("chat: I'm sorry, but you do not have permission")).count() == 3);
            // Granting gsauth.reload while the server runs is enough for the next gsreload to
            // succeed.
            LuckPermsStandIn.perm("Bob", "gsauth.reload");
            s.paper.playerCommand("Bob", "gsreload");
            s.awaitLine("Bob", "chat: [GSAuth] Reloaded!");

            // Without the room, the console's /gsverify and /gsroom still start the login.
            s.paper.consoleCommand("gsverify Ada");
            s.awaitLine("console", "chat: [GSAuth] Account linking process started");
            s.awaitLine("Ada", "map: map #");
            s.paper.consoleCommand("gsroom Fay");
            s.awaitLine("console", "chat: Fay has been sent to the onboarding room.");
            s.awaitLine("Fay", "map: map #");
            s.paper.consoleCommand("gsroom reload");
            s.awaitLine("console", "chat: Reloaded holograms and lectern book.");
        }
    }

    @Test
    void mutedPlayerCannotWriteSignsOrBooks() throws Exception {
        try (PaperTestServer s = new PaperTestServer(run, true)) {
            s.paper.join("Mia", "127.0.0.1");
            await(() -> s.plugin.getApi().isKnown(uuid("Mia")));
            // The sign write succeeds before the mute, so the later refusal comes from the mute.
            assertTrue(s.paper.writeSign("Mia", "hello"));

            // The mute is applied through the API directly, with no command involved.
            s.plugin.getApi().mute(uuid("Mia"), new UUID(0, 0), null, "other", false, "spam");
            assertFalse(s.paper.writeSign("Mia", "hello"));
            assertFalse(s.paper.editBook("Mia", "hello"));
            s.paper.chat("Mia", "hello");
            // Chat has no return value here; its cancellation shows in the server's log instead.
            assertTrue(s.paper.received("server").contains("cancelled: chat of Mia: hello"));
        }
    }

    @Test
    void nodeModeFollowsTheProxyOverTheControlChannel() throws Exception {
        // With single-server false the plugin runs as a node, taking gsauth:control messages that
        // carry a JSON type and content.
        try (PaperTestServer s = new PaperTestServer(run, true, "single-server: false")) {
            s.paper.join("Nora", "127.0.0.1");
            // After this message Nora is limited, so placing a block is refused.
            s.paper.pluginMessage("Nora", "gsauth:control", "{\"type\":3,\"content\":\"true\"}".getBytes(StandardCharsets.UTF_8));
            assertFalse(s.paper.placeBlock("Nora"));

            // The content is a JSON string nested inside the JSON, hence the escaped quotes. The
            // map appears once this message arrives, and the next message removes the frames.
            s.paper.pluginMessage("Nora", "gsauth:control", "{\"type\":4,\"content\":\"\\\"aGVsbG8=\\\"\"}".getBytes(StandardCharsets.UTF_8));
            s.awaitLine("Nora", "map: map #");
            s.paper.pluginMessage("Nora", "gsauth:control", "{\"type\":5,\"content\":\"\"}".getBytes(StandardCharsets.UTF_8));
            s.awaitLine("Nora", "packet: destroy");

            // A QR of 4 px modules whose quiet zone is one pixel wider on the right and bottom: every tile shows a part.
            int seen = s.paper.received("Nora").size();
            s.paper.pluginMessage("Nora", "gsauth:control", ("{\"type\":4,\"content\":\"\\\"" + oddQr() + "\\\"\"}").getBytes(StandardCharsets.UTF_8));
            await(() -> s.paper.received("Nora").stream().skip(seen).filter(l -> l.startsWith("map: ")).count() == 4);
            // Four new map lines must appear, and none may report zero dark pixels, so no quarter
            // comes out blank despite the uneven quiet zone.
            assertTrue(s.paper.received("Nora").stream().skip(seen).filter(l -> l.startsWith("map: ")).noneMatch(l -> l.contains(" 0 dark pixels")));

            // Disabled checks lift the limits.
            s.paper.pluginMessage("Nora", "gsauth:control", "{\"type\":2,\"content\":\"true\"}".getBytes(StandardCharsets.UTF_8));
            assertTrue(s.paper.placeBlock("Nora"));
        }
    }
}
