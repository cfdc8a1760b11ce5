/*
 * Runs the BungeeCord build of the plugin end to end on a test proxy with a MariaDB database, the
 * GarnoTia API test server and LuckPerms groups. Each test builds its own BungeeTestProxy in a
 * temporary directory and closes it with try-with-resources. Tests act by joining, chatting and
 * running commands, then check the lines that players, the console, the proxy and the lobby
 * received, the files written, LuckPerms permissions and API requests. Effects that arrive
 * asynchronously are checked through await, which polls every 100 ms for up to 200 rounds, about
 * twenty seconds, before asserting.
 */
package com.garnotia.minecraft.auth.bungeecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.luckperms.LuckPermsStandIn;

import static com.garnotia.minecraft.auth.bungeecord.BungeeTestProxy.await;
import static com.garnotia.minecraft.auth.bungeecord.BungeeTestProxy.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * GSAuthBungeecord on the BungeeCord stand-in: start, keys, language, commands, the login flow and shutdown.
 */
class GSAuthBungeecordTest {

    /**
     * JUnit creates a new directory for each test, so the plugins/GSAuth files one test writes
     * never reach another.
     */
    @TempDir
    Path run;

    /** The open connections to the plugin's database. */
    private static long connections(BungeeTestProxy b) throws SQLException {
        // The JDBC URL is split at its last slash. The prefix, slash included, connects with no
        // default database, and the suffix is the database name used to filter PROCESSLIST rows.
        // This helper's own session has no current database, so its DB is NULL and it is not
        // counted.
        int slash = b.jdbcUrl.lastIndexOf('/');
        try (var c = DriverManager.getConnection(b.jdbcUrl.substring(0, slash + 1) + "?user=gsauth&password=gsauth");
             var st = c.prepareStatement("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE DB = ?")) {
            st.setString(1, b.jdbcUrl.substring(slash + 1));
            var rs = st.executeQuery();
            // COUNT(*) always yields exactly one row, so next() is not checked.
            rs.next();
            return rs.getLong(1);
        }
    }

    private static Set<String> commands(BungeeTestProxy b) {
        // Aliases are registered as separate entries, so when aliases are on, "kick" appears here
        // next to "gskick".
        return b.proxy.getPluginManager().getCommands().stream().map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    @Test
    void firstStartWritesTheFilesAndRunsOnLocalDataUntilValidKeysAreGiven() throws Exception {
        // Without keyed() there is no keyinput.txt, so the plugin writes one holding placeholder
        // values and starts without keys.
        try (BungeeTestProxy b = new BungeeTestProxy(run).start()) {
            for (String file : List.of("config.yml", "messages.yml", "lang/en-US.yml", "keyinput.txt")) {
                assertTrue(Files.exists(b.data.resolve(file)), file);
            }
            assertTrue(Files.readString(b.data.resolve("keyinput.txt")).contains("api-key=YOUR_API_KEY_HERE"));
            // the keys the written config.yml lacked are added with their defaults
            assertTrue(Files.readString(b.data.resolve("config.yml")).contains("language: en-US"));
            // The API reaches the core's storage (which does not know this player), but no channel, command or listener is wired.
            assertThrows(IllegalArgumentException.class, () -> b.plugin.getApi().warn(UUID.randomUUID(), new UUID(0, 0), null, "other", false, "test"));
            // With no channel registered, no gsauth:control traffic can flow, which the join below
            // confirms from the lobby's side.
            assertTrue(b.proxy.getChannels().isEmpty());
            assertTrue(commands(b).isEmpty());
            b.proxy.join("Lena", null);
            assertFalse(b.got("lobby", "gsauth:control"));

            // A guild id of the wrong format is refused: nothing is imported and the plugin stays on local data.
            b.stop();
            // The only difference from the pair keyed() writes is the hyphen in the guild id.
            b.write("keyinput.txt", "api-key=bungee-key", "guild-id=bungee-guild").start();
            assertTrue(commands(b).isEmpty());
            // keys.key appears only once a key pair is accepted, as the next test shows.
            assertFalse(Files.exists(b.data.resolve("keys.key")));
        }
    }

    @Test
    void startWithKeysWiresEverythingAndStopClosesTheDatabase() throws Exception {
        try (BungeeTestProxy b = new BungeeTestProxy(run).keyed().start()) {
            // The accepted keys end up in keys.key, while keyinput.txt goes back to its
            // placeholder text.
            assertTrue(Files.exists(b.data.resolve("keys.key")));
            assertTrue(Files.readString(b.data.resolve("keyinput.txt")).contains("api-key=YOUR_API_KEY_HERE"));
            assertTrue(b.proxy.getChannels().contains("gsauth:control"));
            assertTrue(commands(b).contains("gskick"));
            assertFalse(commands(b).contains("kick"), "aliases are off by default");
            b.proxy.join("Mia", null);
            // The control message to the lobby comes after the join has been handled, so this
            // waits for it instead of checking once.
            b.awaitLine("lobby", "gsauth:control via Mia");
            // The session touch and the reminder timer.
            assertEquals(2, b.proxy.getScheduler().cancel(b.plugin));

            // This is checked before stopping, so the later drop to zero shows the plugin closing
            // its connections and not a pool that never opened.
            assertTrue(connections(b) > 0);
            b.stop();
            // Connections may close after stop() returns, so this polls. A failing query counts as
            // "not yet zero" instead of failing the test at once.
            await(() -> {
                try {
                    return connections(b) == 0;
                } catch (SQLException e) {
                    return false;
                }
            });
        }
    }

    @Test
    void commandsCompleteCheckPermissionsTakeAliasesAndLocalisedCategories() throws Exception {
        // The language file gives the spamming category the display name "Spam Flood". Aliases are
        // switched on so that "kick" gets registered.
        try (BungeeTestProxy b = new BungeeTestProxy(run, "enable-command-aliases: true").keyed()
                .write("lang/en-US.yml", "categories:", "  spamming: Spam Flood").start()) {
            // the keys the written language file lacked are added with their defaults
            assertTrue(Files.readString(b.data.resolve("lang/en-US.yml")).contains("reloaded: Reloaded!"));
            b.proxy.join("Nick", null);
            b.proxy.join("Olga", null);
            // Olga must be stored before completion and the warn can find her. Nick is used only
            // for permission checks.
            await(() -> b.plugin.getApi().isKnown(uuid("Olga")));
            assertTrue(commands(b).contains("kick"));

            CommandSender console = b.proxy.getConsole();
            List<String> names = new ArrayList<>();
            // Passing a list collects the tab completions for the partial line. Here "Ol" must
            // complete to the one matching online player.
            b.proxy.getPluginManager().dispatchCommand(console, "gskick Ol", names);
            assertEquals(List.of("Olga"), names);
            List<String> categories = new ArrayList<>();
            b.proxy.getPluginManager().dispatchCommand(console, "gswarn Olga spam", categories);
            // Completing "spam" gives spam_flood, the form of the localised "Spam Flood" and not
            // of the id "spamming".
            assertEquals(List.of("spam_flood"), categories);

            // Nick lacks gsauth.kick: no completion, and the command is refused.
            List<String> none = new ArrayList<>();
            b.proxy.getPluginManager().dispatchCommand(b.proxy.getPlayer("Nick"), "gskick Ol", none);
            assertTrue(none.isEmpty());
            // The alias checks the same permission as gskick. Olga still being online afterwards
            // shows that nothing was run.
            b.proxy.playerCommand("Nick", "kick Olga other spam");
            assertTrue(b.got("Nick", "no_permission"));
            assertNotNull(b.proxy.getPlayer("Olga"));

            // The command parses the localised category name, no longer the id.
            b.proxy.consoleCommand("gswarn Olga spamming stop it");
            assertTrue(b.got("console", "Invalid category"));
            b.proxy.consoleCommand("gswarn Olga spam_flood stop it");
            // The warning is stored asynchronously, so the test polls instead of asserting right
            // away.
            await(() -> b.plugin.getApi().isWarned(uuid("Olga")));
        }
    }

    @Test
    void newRequiredPlayerIsRestrictedInvitedLinkedAndAuthenticated() throws Exception {
        // This messages.yml turns on the first-join boss bar, title, subtitle and a join command.
        // In the command, %player% stands for the joining player's name.
        try (BungeeTestProxy b = new BungeeTestProxy(run).keyed()
                .write("messages.yml", "messages:", "  first-join:", "    bossbar-enabled: true", "    bossbar-message: Scan the code",
                        "    title-enabled: true", "    title-message: Welcome", "    subtitle-message: to the guild",
                        "    commands-enabled: true", "    commands:", "    - greet %player%").start()) {
            List<String> greeted = new CopyOnWriteArrayList<>();
            // Registered under the plugin so the first-join command has something to run. A
            // CopyOnWriteArrayList is used because the command may run on a thread other than the
            // test's.
            b.proxy.getPluginManager().registerCommand(b.plugin, new Command("greet") {
                @Override
                public void execute(CommandSender sender, String[] args) {
                    greeted.add(String.join(" ", args));
                }
            });
            UUID alice = uuid("Alice");
            // Alice starts in "member". The required permission names "limited" as the group to
            // swap in, and gsauth.message.success lets her see the success message later.
            LuckPermsStandIn.group("Alice", "member");
            LuckPermsStandIn.perm("Alice", "garnotia.required.limited");
            LuckPermsStandIn.perm("Alice", "gsauth.message.success");

            b.proxy.join("Alice", null);
            // The invite's QR code goes to the backend as message 4.
            b.awaitLine("lobby", "gsauth:control via Alice {\"type\":4");
            // The action bar and chat lines are not in the written messages.yml, so they come from
            // the defaults. The other three come from the file.
            for (String line : List.of("actionbar: &5Search for GarnoTia", "chat: &5Welcome to the server", "bossbar: Scan the code", "title: Welcome", "subtitle: to the guild")) {
                assertTrue(b.got("Alice", line), line);
            }
            // The placeholder became "Alice" and the command ran exactly once.
            assertEquals(List.of("Alice"), greeted);
            // Groups swapped for the required one (originals kept in usergroupcache.yml), plus the not-authenticated group.
            assertTrue(LuckPermsStandIn.hasPermission(alice, "group.limited"));
            assertFalse(LuckPermsStandIn.hasPermission(alice, "group.member"));
            assertTrue(LuckPermsStandIn.hasPermission(alice, "group.unverified"));
            assertTrue(Files.readString(b.data.resolve("usergroupcache.yml")).contains("member"));
            // Chat and commands are blocked while unverified.
            b.proxy.chat("Alice", "hi");
            b.proxy.playerCommand("Alice", "server game");
            assertTrue(b.got("proxy", "cancelled: chat of Alice"));
            assertTrue(b.got("proxy", "cancelled: command of Alice"));

            // The API test server plays the member accepting the invite, linking Alice to guild
            // member member-1.
            assertTrue(b.api.acceptInvite("Alice", "member-1", "adult"));
            b.awaitLine("proxy", "GSAuthAuthenticatedEvent Player=Alice");
            assertEquals(Optional.of("member-1"), b.plugin.getApi().findGuildMemberId(alice).join());
            assertTrue(b.plugin.getApi().isAuthenticated(alice));
            b.awaitLine("Alice", "chat: &5Success!");
            // Groups are restored after the authenticated event, so this waits until "member" is
            // back and both "limited" and "unverified" are gone.
            await(() -> LuckPermsStandIn.hasPermission(alice, "group.member") && !LuckPermsStandIn.hasPermission(alice, "group.limited")
                    && !LuckPermsStandIn.hasPermission(alice, "group.unverified"));
        }
    }

    @Test
    void titleStaysForItsTimeAndTheBossBarIsHiddenAfterItsTime() throws Exception {
        try (BungeeTestProxy b = new BungeeTestProxy(run).keyed()
                .write("messages.yml", "messages:", "  first-join:", "    bossbar-enabled: true", "    bossbar-message: Scan now", "    bossbar-time: 1",
                        "    title-enabled: true", "    title-message: Hello", "    title-time: 3").start()) {
            LuckPermsStandIn.perm("Tess", "garnotia.required.limited");
            b.proxy.join("Tess", null);
            b.awaitLine("Tess", "title-times: ");
            // title-time 3 becomes 3 × 20 = 60 ticks of stay, with 20-tick fades on each side.
            // bossbar-time 1 hides the bar after one second.
            assertTrue(b.got("Tess", "title-times: fade-in 20, stay 60, fade-out 20 ticks"));
            b.awaitLine("Tess", "bossbar: (hide) Scan now");
        }
    }

    @Test
    void aRequiredGroupThatIsAlsoThePlayersOwnSurvivesQuittingAndLinking() throws Exception {
        try (BungeeTestProxy b = new BungeeTestProxy(run).keyed().start()) {
            UUID hank = uuid("Hank");
            // "limited" is both one of Hank's own groups and his required group. This checks that
            // it is not dropped when groups are swapped back.
            LuckPermsStandIn.group("Hank", "limited");
            LuckPermsStandIn.group("Hank", "member");
            LuckPermsStandIn.perm("Hank", "garnotia.required.limited");
            b.proxy.join("Hank", null);
            b.awaitLine("lobby", "gsauth:control via Hank {\"type\":4");
            assertTrue(LuckPermsStandIn.hasPermission(hank, "group.limited") && !LuckPermsStandIn.hasPermission(hank, "group.member"));
            b.proxy.quit("Hank");
            // On quit both of Hank's groups come back, including "limited", which was also the
            // swapped-in group.
            await(() -> LuckPermsStandIn.hasPermission(hank, "group.limited") && LuckPermsStandIn.hasPermission(hank, "group.member"));

            b.proxy.join("Hank", null);
            // The first join already produced one invite line, so a count of two confirms the
            // rejoin sent a new invite.
            await(() -> b.proxy.received("lobby").stream().filter(l -> l.contains("via Hank {\"type\":4")).count() == 2);
            assertTrue(b.api.acceptInvite("Hank", "member-14", "adult"));
            b.awaitLine("proxy", "GSAuthAuthenticatedEvent Player=Hank");
            await(() -> LuckPermsStandIn.hasPermission(hank, "group.limited") && LuckPermsStandIn.hasPermission(hank, "group.member")
                    && !LuckPermsStandIn.hasPermission(hank, "group.unverified"));
        }
    }

    @Test
    void aPlayerWhoseGuildMemberIsBannedIsKickedAndNeitherAuthenticatedNorVerified() throws Exception {
        // A re-auth window of 0 minutes means no rejoin is covered by an earlier authentication.
        try (BungeeTestProxy b = new BungeeTestProxy(run, 0).keyed().start()) {
            LuckPermsStandIn.perm("Vera", "garnotia.required.limited");
            LuckPermsStandIn.perm("Vera2", "garnotia.required.limited");
            b.proxy.join("Vera", null);
            b.awaitLine("lobby", "gsauth:control via Vera {\"type\":4");
            assertTrue(b.api.acceptInvite("Vera", "member-16", "adult"));
            b.awaitLine("proxy", "GSAuthAuthenticatedEvent Player=Vera ");
            b.proxy.consoleCommand("gsban Vera hacking x");
            b.awaitLine("Vera", "kick: You are banned");

            // a second account linked to the banned guild member: the ban recheck kicks and the login ends there
            b.proxy.join("Vera2", null);
            b.awaitLine("lobby", "gsauth:control via Vera2 {\"type\":4");
            assertTrue(b.api.acceptInvite("Vera2", "member-16", "adult"));
            b.awaitLine("Vera2", "kick: You are banned");
            // The rejoin is kicked again, so two kick lines are expected in total.
            b.proxy.join("Vera2", null);
            await(() -> b.proxy.received("Vera2").stream().filter(l -> l.contains("kick: You are banned")).count() == 2);
            // The remaining checks assert that something did not happen, which cannot be awaited,
            // so the test gives late asynchronous work a second to appear first.
            Thread.sleep(1000);
            String vera2 = uuid("Vera2").toString();
            assertTrue(b.proxy.received("proxy").stream().noneMatch(l -> l.contains("GSAuthAuthenticatedEvent") && l.contains(vera2)));
            assertTrue(b.api.requests().stream().noneMatch(r -> r.startsWith("POST /organization/user/history/") && r.contains(vera2)));
            assertTrue(b.api.requests().stream().noneMatch(r -> r.startsWith("POST /guilds/player-verifications")));
        }
    }

    @Test
    void linkedPlayerIsVerifiedOnRejoinOrStaysRestrictedWhenDenied() throws Exception {
        // With a 0-minute window, each rejoin needs a new verification answer from the API.
        try (BungeeTestProxy b = new BungeeTestProxy(run, 0).keyed().start()) {
            LuckPermsStandIn.perm("Pete", "garnotia.required.limited");
            b.proxy.join("Pete", null);
            b.awaitLine("lobby", "gsauth:control via Pete {\"type\":4");
            assertTrue(b.api.acceptInvite("Pete", "member-8", "adult"));
            b.awaitLine("proxy", "GSAuthAuthenticatedEvent Player=Pete");
            b.proxy.quit("Pete");

            b.proxy.join("Pete", null);
            // Right after the join, Pete is not authenticated until the verification request is
            // answered.
            assertFalse(b.plugin.getApi().isAuthenticated(uuid("Pete")));
            assertTrue(b.api.answerVerification("Pete", true));
            await(() -> b.plugin.getApi().isAuthenticated(uuid("Pete")));
            // log-user-logins (on by default) posts the verified login
            await(() -> b.api.requests().stream().anyMatch(r -> r.startsWith("POST /organization/user/history/") && r.contains("member-8")));
            b.proxy.quit("Pete");

            b.proxy.join("Pete", null);
            // Only lobby lines after this index are searched, so the status from the earlier
            // accepted verification cannot satisfy the denial check.
            int seen = b.proxy.received("lobby").size();
            assertTrue(b.api.answerVerification("Pete", false));
            // The quote is escaped twice because the status is JSON carried inside the control
            // message's content string.
            await(() -> b.proxy.received("lobby").subList(seen, b.proxy.received("lobby").size()).stream().anyMatch(l -> l.contains("authenticated\\\":false")));
            assertFalse(b.plugin.getApi().isAuthenticated(uuid("Pete")));
            b.proxy.chat("Pete", "let me in");
            assertTrue(b.got("proxy", "cancelled: chat of Pete"));
            assertTrue(LuckPermsStandIn.hasPermission(uuid("Pete"), "group.unverified"));
        }
    }

    @Test
    void rejoinWithinTheReauthWindowStaysVerified() throws Exception {
        // The default window is 1 minute, so an immediate rejoin falls inside it. With login
        // logging off, no history request is expected either.
        try (BungeeTestProxy b = new BungeeTestProxy(run, "log-user-logins: false").keyed().start()) {
            LuckPermsStandIn.perm("Quinn", "garnotia.required.limited");
            b.proxy.join("Quinn", null);
            b.awaitLine("lobby", "gsauth:control via Quinn {\"type\":4");
            assertTrue(b.api.acceptInvite("Quinn", "member-10", "adult"));
            b.awaitLine("proxy", "GSAuthAuthenticatedEvent Player=Quinn");
            b.proxy.quit("Quinn");

            b.proxy.join("Quinn", null);
            assertTrue(b.plugin.getApi().isAuthenticated(uuid("Quinn")));
            assertFalse(LuckPermsStandIn.hasPermission(uuid("Quinn"), "group.unverified"));
            b.proxy.chat("Quinn", "back again");
            assertTrue(b.got("lobby", "<Quinn> back again"));
            // Neither a verification request nor a login history post was made for the rejoin.
            assertTrue(b.api.requests().stream().noneMatch(r -> r.startsWith("POST /guilds/player-verifications") || r.startsWith("POST /organization/user/history/")));
        }
    }

    @Test
    void unverifiedPlayersAreRemindedOnTheTimerAndMayChatWhenConfigAllows() throws Exception {
        // Both allow switches let an unverified required player chat and run commands. timer-delay
        // 1 makes the reminder fire soon after the join.
        try (BungeeTestProxy b = new BungeeTestProxy(run, "garnotia-required:", "  gs-required-allow-chat: true", "  gs-required-allow-commands: true").keyed()
                .write("messages.yml", "messages:", "  reminder:", "    timer-delay: 1").start()) {
            LuckPermsStandIn.perm("Rita", "garnotia.required.limited");
            LuckPermsStandIn.perm("Rita", "gsauth.message.reminder");
            b.proxy.join("Rita", null);
            b.awaitLine("proxy", "GSAuthLoginReminderEvent Player=Rita");
            b.awaitLine("Rita", "chat: &5Remember to authenticate");

            b.proxy.chat("Rita", "hello");
            b.proxy.playerCommand("Rita", "server game");
            assertTrue(b.got("lobby", "<Rita> hello"));
            assertTrue(b.got("lobby", "command: Rita: /server game"));
        }
    }

    @Test
    void gslinkAndGsverifyRestartLinkingAndGsreloadReadsTheFilesAgain() throws Exception {
        try (BungeeTestProxy b = new BungeeTestProxy(run).keyed().start()) {
            b.proxy.join("Sam", null);
            // the join has stored Sam once its login ends with the second data message
            await(() -> b.proxy.received("lobby").stream().filter(l -> l.contains("via Sam {\"type\":1")).count() == 2);
            // Sam has no required permission, so joining created no invite. Only gslink should
            // create one.
            assertTrue(b.api.requests().stream().noneMatch(r -> r.startsWith("POST /guilds/invites")));
            b.proxy.consoleCommand("gslink Sam");
            b.awaitLine("console", "Account linking process started");
            b.awaitLine("lobby", "gsauth:control via Sam {\"type\":4");
            assertTrue(b.api.acceptInvite("Sam", "member-12", "adult"));
            await(() -> b.plugin.getApi().isAuthenticated(uuid("Sam")));

            b.proxy.consoleCommand("gsverify Sam");
            // gsverify removes Sam's authentication and puts him back in the not-authenticated
            // group.
            await(() -> !b.plugin.getApi().isAuthenticated(uuid("Sam")) && LuckPermsStandIn.hasPermission(uuid("Sam"), "group.unverified"));

            // Overwriting the language file and running gsreload must make the command use the new
            // text.
            b.write("lang/en-US.yml", "command:", "  reloaded: Fresh texts!");
            b.proxy.consoleCommand("gsreload");
            b.awaitLine("console", "Fresh texts!");
        }
    }
}
