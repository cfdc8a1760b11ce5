/*
 * Runs the staff commands from the console or from players with chosen permissions, on one shared
 * core with address-based punishments enabled. Each command goes through the captured registry,
 * and the reply is read as the last message the sender received. All tests share one database and
 * carry state into each other, so each uses its own player names. One test opens a second core on
 * the same database with address punishments disabled.
 */
package com.garnotia.minecraft.auth.common.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnotia.minecraft.auth.common.DataTestCore;
import com.garnotia.minecraft.auth.common.DataTestCore.Sender;
import com.garnotia.minecraft.auth.common.api.Category;
import com.garnotia.minecraft.auth.common.configuration.LanguageConfiguration;
import com.garnotia.minecraft.auth.common.listener.GSAuthMuteListener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 16-21 as staff run them from the console, then the rules the commands rest on.
 */
class DataCommandsTest {

    @TempDir
    static Path dir;
    static String db;
    static DataTestCore t;
    static Sender console;

    @BeforeAll
    static void start() throws Exception {
        db = DataTestCore.freshDatabase("gsauth_data_commands");
        // Address punishments are enabled for the shared core; the API URL is only written to its
        // config.
        t = new DataTestCore(dir.resolve("ip-on").toFile(), db, true, "http://127.0.0.1:9/");
        console = t.console;
    }

    @AfterAll
    static void stop() {
        t.close();
    }

    /**
     * Returns whatever was last sent to the sender, so a reply that arrives after the command
     * returns would not be read; the check test polls for that reason.
     */
    private static String run(Sender sender, String line) {
        t.run(sender.handle, line);
        return sender.last();
    }

    @Test
    void banAndTempBanByUuidAndGuildMember() {
        var alice = t.join("Alice", null);
        assertEquals("[GSAuth] Player Alice is now permanently banned!", run(console, "gsban Alice hacking x-ray"));
        assertTrue(t.api.isBanned(alice.uuid));
        assertTrue(alice.kickedWith.contains("You are banned from this server!"));
        // A second permanent ban is refused with its own reply.
        assertEquals("[GSAuth] Player Alice is already banned!", run(console, "gsban Alice hacking again"));

        var bob = t.join("Bob", null);
        var bob2 = t.join("Bob2", null);
        t.link(bob, "gm-bob");
        t.link(bob2, "gm-bob");
        // The "-c grief" flag and its text follow the duration; Bob2 shares Bob's guild member id,
        // so Bob2 is banned and kicked too.
        assertTrue(run(console, "gstempban Bob griefing_players 1d -c grief").startsWith("[GSAuth] Player Bob is now temporary banned until "));
        assertTrue(t.api.isBanned(bob2.uuid));
        assertTrue(bob2.kickedWith.contains("You are banned until: "));
    }

    @Test
    void ipBanHitsTheAddressAndUnbansReplyApart() {
        t.join("Carol", "10.0.0.7");
        assertEquals("[GSAuth] Player Carol is now permanently IP-banned!", run(console, "gsbanip Carol hacking"));
        var dave = t.join("Dave", "10.0.0.7");
        // Dave joined from Carol's banned address after the ban and is still covered by it.
        assertTrue(t.core.getBanManager().getSignificantActiveBan(dave.identity()).join().isPresent());

        // A plain unban refuses an address ban and points to gsunbanip.
        assertEquals("[GSAuth] Player Carol is IP-banned! Please use the /gsunbanip command", run(console, "gsunban Carol"));
        assertEquals("[GSAuth] Player Carol is now IP-unbanned!", run(console, "gsunbanip Carol sorry"));
        assertFalse(t.core.getBanManager().getSignificantActiveBan(dave.identity()).join().isPresent());
        assertEquals("[GSAuth] Player Carol is not IP-banned!", run(console, "gsunbanip Carol"));
        assertTrue(run(console, "gstempbanip Carol hacking 2h").startsWith("[GSAuth] Player Carol is now temporary IP-banned until "));
    }

    @Test
    void muteBlocksChatUntilUnmuted() {
        var eve = t.join("Eve", null);
        var chatBlocked = new AtomicBoolean();
        var muteListener = new GSAuthMuteListener(t.core.getPlayerStorage(), t.core.getMuteManager());

        // "-t 1h" makes the mute temporary; the muted player is told the reason, here "caps".
        assertTrue(run(console, "gsmute Eve spamming -t 1h caps").startsWith("[GSAuth] Player Eve is now temporary muted until "));
        assertTrue(eve.last().endsWith("For: caps"));
        // The callback runs only when the chat is blocked.
        muteListener.onChat(eve.identity(), () -> chatBlocked.set(true));
        assertTrue(chatBlocked.get());

        assertEquals("[GSAuth] Player Eve is now unmuted!", run(console, "gsunmute Eve behaved"));
        chatBlocked.set(false);
        muteListener.onChat(eve.identity(), () -> chatBlocked.set(true));
        assertFalse(chatBlocked.get());
        assertEquals("[GSAuth] Player Eve is not muted!", run(console, "gsunmute Eve"));
    }

    @Test
    void warnAndKick() {
        var frank = t.join("Frank", null);
        assertEquals("[GSAuth] Player Frank is now warned!", run(console, "gswarn Frank spamming -c be nice"));
        assertTrue(t.api.isWarned(frank.uuid));
        assertTrue(frank.last().endsWith("For: be nice"));

        assertEquals("[GSAuth] Player Frank kicked!", run(console, "gskick Frank spamming go away"));
        assertTrue(frank.kickedWith.contains("Reason: go away"));
        // The kick is stored once.
        assertEquals(1, t.core.getKickManager().getKicks(frank.identity()).join().size());
        // Frank is removed from the online map, so a second kick is refused.
        t.quit("Frank");
        assertEquals("[GSAuth] Player Frank is not online!", run(console, "gskick Frank spamming again"));
    }

    @Test
    void listsShowTheReportLog() {
        t.join("Gina", null);
        // Runs five actions in order: mute, unmute, warn, kick and ban.
        for (String line : List.of("gsmute Gina spamming -t 1h m", "gsunmute Gina", "gswarn Gina spamming w", "gskick Gina spamming k", "gsban Gina hacking b")) {
            run(console, line);
        }
        int from = console.messages.size();
        run(console, "gsmutelist Gina");
        run(console, "gsbanlist Gina");
        run(console, "gswarnlist Gina");
        run(console, "gskicklist Gina");
        var lists = console.since(from);
        // Each list prints a header and then one line per entry, so the eight lines are four
        // headers, each followed by one entry; the unmute adds no line to the mute list.
        assertEquals("[GSAuth] Player Mute List for Gina: Page 1/1", lists.get(0));
        assertTrue(lists.get(1).contains("Gina Mute (spamming) by CONSOLE: m"));
        assertEquals("[GSAuth] Player Ban List for Gina: Page 1/1", lists.get(2));
        assertTrue(lists.get(3).contains("Permanent_Ban (hacking)"));
        assertTrue(lists.get(5).contains("Warn (spamming)"));
        assertTrue(lists.get(7).contains("Kick (spamming)"));
        assertEquals(8, lists.size());

        from = console.messages.size();
        run(console, "gspreporthistory Gina");
        assertEquals("[GSAuth] Player Report List for Gina: Page 1/1", console.messages.get(from));
        // After the header come five history lines, one for each action.
        assertEquals(5, console.since(from + 1).size());
        from = console.messages.size();
        run(console, "gsreporthistory 999");
        // A page far past the end is clamped to the last page; the backreference requires the page
        // number to equal the page count, e.g. "Page 4/4".
        assertTrue(console.messages.get(from).matches("\\[GSAuth] Server Report History: Page (\\d+)/\\1"));
    }

    @Test
    void checkListsAltsByGuildMemberAndAddressThenHistory() throws Exception {
        var hank = t.join("Hank", "10.0.0.21");
        // Hank2 shares Hank's address and Hank3 shares Hank's guild member id, so each group
        // counts two players, Hank included.
        t.join("Hank2", "10.0.0.21");
        t.link(hank, "gm-hank");
        t.link(t.join("Hank3", null), "gm-hank");
        int from = console.messages.size();

        run(console, "gscheck Hank");
        // The check output arrives asynchronously; the last line to arrive is the empty report
        // history, so the test waits for it.
        DataTestCore.await(() -> console.last().contains("No reports found for Hank"));

        var out = console.since(from);
        assertEquals("[GSAuth] Hank's ALTs by GS (2 total):", out.get(0));
        // The order of the guild member entries is not fixed, so Hank3 may be listed first or
        // second.
        assertTrue(out.contains("2. Hank3 | Age: - | Age confidence: -") || out.contains("1. Hank3 | Age: - | Age confidence: -"));
        assertEquals("[GSAuth] Hank's ALTs by IP (2 total):", out.get(4));
        assertEquals("[GSAuth] No reports found for Hank!", out.get(7));
    }

    @Test
    void durationsParse() {
        // Day and hour parts add up: 1d2h is 86,400,000 + 7,200,000 = 93,600,000 ms.
        assertEquals(93_600_000L, CommandUtils.parseDur(console.handle, "1d2h"));
        assertEquals(259_200_000L, CommandUtils.parseDur(console.handle, "3d"));
        assertEquals(7_200_000L, CommandUtils.parseDur(console.handle, "2h"));
        // A day part after an hour part is rejected and the sender is told so.
        assertNull(CommandUtils.parseDur(console.handle, "2h1d"));
        assertEquals("Invalid duration specified!", console.last());
        // Weeks are not an accepted unit.
        assertNull(CommandUtils.parseDur(console.handle, "1w"));
        assertTrue(CommandUtils.DURATION_EXAMPLES.stream().allMatch(e -> CommandUtils.parseDur(console.handle, e) != null));
    }

    @Test
    void categoriesParseByLocalizedName() throws Exception {
        File langFile = dir.resolve("lang/xx.yml").toFile();
        langFile.getParentFile().mkdirs();
        // The localized name is written with padding spaces.
        Files.writeString(langFile.toPath(), "categories:\n  griefing_players: \" Griefing Players \"\n");
        var lang = new LanguageConfiguration(langFile, t.core.getLogger());
        lang.loadConfig();
        // Replaces the static category names with the ones from this file.
        Category.loadLocalizedValues(lang, t.core.getLogger());

        // The underscore form matches in any letter case, while the spaced form does not.
        assertEquals(Optional.of(Category.GRIEFING_PLAYERS), Category.getFromName("Griefing_Players"));
        assertEquals(Optional.of(Category.OTHER), Category.getFromName("OTHER"));
        assertEquals(Optional.empty(), Category.getFromName("griefing players"));
        // Category resolution happens in the command too: an unknown category name gets this
        // reply.
        assertEquals("[GSAuth] Invalid category!", run(console, "gswarn Alice nonsense"));
    }

    @Test
    void unbanRepliesForARegularBan() {
        t.join("Erin", "10.0.0.9");
        run(console, "gsban Erin hacking r");
        // The IP unban refuses a regular ban and points to gsunban.
        assertEquals("[GSAuth] Player Erin is not IP-banned, they were a regular ban! Please use the /gsunban command", run(console, "gsunbanip Erin"));
        assertEquals("[GSAuth] Player Erin is now unbanned!", run(console, "gsunban Erin"));
        assertEquals("[GSAuth] Player Erin is not banned!", run(console, "gsunban Erin"));
    }

    @Test
    void ipPunishmentsOffAreRefused() throws Exception {
        // Opens on the shared database with address punishments off; try-with-resources shuts the
        // second core down.
        try (var off = new DataTestCore(dir.resolve("ip-off").toFile(), db, false, "http://127.0.0.1:9/")) {
            var ian = off.join("Ian", "10.0.0.30");
            off.run(off.console.handle, "gsbanip Ian hacking");
            // Address bans are refused with this reply and nothing is stored.
            assertEquals("[GSAuth] For legal reasons, this feature is disabled by default. Please enable it in GSBans config.yml", off.console.last());
            assertFalse(off.api.isBanned(ian.uuid));
        }
    }

    @Test
    void permissionsGateTimedAndPermanentPunishments() {
        // Mod holds only a temporary-ban and a permanent-mute permission.
        var mod = t.join("Mod", null, "gsauth.ban.temporary", "gsauth.mute.permanent");
        t.join("Ivy", null);
        // A permanent ban without that permission is refused and the reply asks for a duration.
        assertEquals("[GSAuth] You are not permitted to permanently ban players! Please specify the duration.", run(mod, "gsban Ivy hacking r"));
        assertTrue(run(mod, "gsban Ivy hacking -t 1d r").startsWith("[GSAuth] Player Ivy is now temporary banned until "));
        // The permanent-mute permission is enough for a timed mute.
        assertTrue(run(mod, "gstempmute Ivy spamming 1h").startsWith("[GSAuth] Player Ivy is now temporary muted until "));
        // Neither of Mod's permissions covers warning.
        assertEquals("[GSAuth] You are not permitted to use this command!", run(mod, "gswarn Ivy spamming"));

        // the permanent IP-ban permission grants no mute
        var ipMod = t.join("IpMod", null, "gsauth.banip.permanent");
        assertEquals("[GSAuth] You are not permitted to use this command!", run(ipMod, "gstempmute Ivy spamming 1h"));
    }

    @Test
    void listPagesStayInBounds() {
        t.join("Jo", null);
        for (int i = 0; i < 11; i++) {
            run(console, "gswarn Jo spamming w" + i);
        }
        // Page numbers below 1, and words, are refused.
        assertEquals("[GSAuth] The page parameter has to be a positive number!", run(console, "gswarnlist Jo 0"));
        assertEquals("[GSAuth] The page parameter has to be a positive number!", run(console, "gswarnlist Jo two"));
        int from = console.messages.size();
        run(console, "gswarnlist Jo 7");
        // Eleven warnings fill two pages, so page 7 is clamped to page 2, which holds only the
        // eleventh entry: a header and one line.
        assertEquals("[GSAuth] Player Warn List for Jo: Page 2/2", console.messages.get(from));
        assertEquals(2, console.since(from).size());
    }
}
