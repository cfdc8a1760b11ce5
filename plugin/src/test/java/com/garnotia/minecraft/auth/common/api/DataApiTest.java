/*
 * Tests punishments end to end on one shared core and a local HTTP server that records API
 * requests, with all test methods sharing a single database. State carries over between tests, so
 * each test uses its own player names. A restart is simulated by opening a second core on the same
 * database in another folder; that core's startup sync pushes unsubmitted bans to whichever API
 * URL it was given. Two tests need no database: one gives a BanCache a proxy storage whose load it
 * completes by hand, and one gives GSAuthApi no core.
 */
package com.garnotia.minecraft.auth.common.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnotia.minecraft.auth.common.DataTestCore;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.db.api.IBanStorage;
import com.garnotia.minecraft.auth.common.db.cache.BanCache;
import com.garnotia.minecraft.auth.common.db.model.Ban;
import com.garnotia.minecraft.auth.common.db.model.ReportLog;
import com.garnotia.minecraft.auth.common.listener.GSAuthListenerStandalone;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.garnotia.GarnoTiaApiStandIn;

/**
 * Jobs 25, 26 and 28: bans refuse logins, punishments reach the GarnoTia API, other plugins call
 * GSAuthApi.
 */
class DataApiTest {

    static final UUID CONSOLE = DataTestCore.CONSOLE_UUID;

    @TempDir
    static Path dir;
    static String db;
    static GarnoTiaApiStandIn garnotia;
    static DataTestCore t;

    @BeforeAll
    static void start() throws Exception {
        // Drops and recreates the database once for the whole class, so tests see each other's
        // players and punishments.
        db = DataTestCore.freshDatabase("gsauth_data_api");
        garnotia = GarnoTiaApiStandIn.start(0, "data-key", "DataGuild");
        // The shared core uses the "first" folder; cores opened later by a test take other folders
        // and point at the same database.
        t = new DataTestCore(dir.resolve("first").toFile(), db, true, garnotia.baseUrl());
    }

    @AfterAll
    static void stop() {
        t.close();
        garnotia.stop();
    }

    /**
     * The login listener with checks disabled, where it still refuses banned players: the ban
     * screen, or null when let in.
     */
    private static String loginScreen(UserIdentity identity) {
        // A new listener is built on every call, and its two hooks that would send data to the
        // player's server are overridden to do nothing.
        var listener = new GSAuthListenerStandalone(t.core.getServer(), t.core, t.core.getConfig(), t.core.getMessages(), t.core.getLang(), null, t.core.getProfileService(),
                t.core.getPlayerStorage(), t.core.getLogger(), t.core.getBanManager(), t.core.getEventFactory(), null, "gsauth:control", null, null) {
            @Override
            protected void sendDataToServer(IPlayer player) {
            }

            @Override
            protected void sendDisabled(IPlayer player) {
            }
        };
        // With checks disabled, only the ban check is left to refuse a login.
        listener.disableChecks();
        var screen = new AtomicReference<Component>();
        // The refusal screen, if any, is captured through the callback; a null result means the
        // player was let in.
        listener.onLoginEarly(identity, Optional.empty(), screen::set);
        return screen.get() == null ? null : LegacyComponentSerializer.legacySection().serialize(screen.get()).replaceAll("§.", "");
    }

    @Test
    void loginIsRefusedByUuidGuildMemberAndAddress() {
        var leo = t.join("Leo", null);
        // The ban reason is shown on the refusal screen.
        t.api.ban(leo.uuid, CONSOLE, null, false, Category.HACKING, false, "aimbot");
        assertTrue(loginScreen(leo.identity()).contains("Reason: aimbot"));

        var mia = t.join("Mia", null);
        var mia2 = t.join("Mia2", null);
        t.link(mia, "gm-mia");
        t.link(mia2, "gm-mia");
        // Mia and Mia2 share a guild member id, so banning Mia must make the ban apply to that id.
        t.api.ban(mia.uuid, CONSOLE, null, false, Category.HACKING, false, null);
        assertTrue(t.core.getBanManager().getSignificantActiveBan("gm-mia").join().isPresent());

        var nora = t.join("Nora", "10.1.1.1");
        t.api.ban(nora.uuid, CONSOLE, null, true, Category.BOTTING, false, "bots");
        assertTrue(loginScreen(t.join("Otto", "10.1.1.1").identity()).contains("You are permanently banned"));
        assertNull(loginScreen(t.join("Pia", "10.1.1.2").identity()));
    }

    @Test
    void bansAndReportsAreSentToTheApi() throws Exception {
        var quin = t.join("Quin", null);
        t.api.ban(quin.uuid, CONSOLE, null, false, Category.SCAMMING, false, "scam");
        // A new ban is stored first and only marked submitted after a sync, so it starts
        // unsubmitted.
        assertFalse(t.core.getBanManager().getBans(quin.identity()).join().get(0).isSubmitted());

        // A plugin start sends what is still unsubmitted at once, then every minute.
        try (var restarted = new DataTestCore(dir.resolve("second").toFile(), db, true, garnotia.baseUrl())) {
            // Waits up to about 30 seconds for both the submitted flag and the matching report
            // request, then asserts on the results.
            DataTestCore.await(() -> restarted.core.getBanManager().getBans(quin.identity()).join().stream().allMatch(Ban::isSubmitted)
                    && garnotia.requests().stream().anyMatch(r -> r.startsWith("POST /reports") && r.contains("scam")));
            assertTrue(restarted.core.getBanManager().getBans(quin.identity()).join().get(0).isSubmitted());
            assertTrue(garnotia.requests().stream().anyMatch(r -> r.startsWith("POST /organization/user/ban/") && r.contains("scam")));
        }
    }

    @Test
    void anUnbanMadeWhileTheSyncPostsTheBanStays() throws Exception {
        var sid = t.join("Sid", null);
        t.api.ban(sid.uuid, CONSOLE, null, false, Category.HACKING, false, "race");
        // an API that lifts the ban while its post is under way
        var posted = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is then read back to build the API URL.
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean ban = exchange.getRequestURI().getPath().endsWith("/ban/");
            if (ban && new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("race") && posted.getCount() > 0) {
                // The unban is made through the shared core while the restarted core's post is
                // still waiting for a reply.
                t.api.unban(sid.uuid, CONSOLE);
                posted.countDown();
            }
            // Replies 201 to ban posts and 200 to everything else, with no body.
            exchange.sendResponseHeaders(ban ? 201 : 200, -1);
            exchange.close();
        });
        server.start();
        try (var restarted = new DataTestCore(dir.resolve("race").toFile(), db, true, "http://127.0.0.1:" + server.getAddress().getPort() + "/")) {
            assertTrue(posted.await(30, TimeUnit.SECONDS));
            // Gives the sync time to finish handling the reply before the stored ban is read.
            Thread.sleep(1000);
            var ban = restarted.core.getBanManager().getBans(sid.identity()).join().get(0);
            assertFalse(ban.isActive());
            // Because the ban was lifted mid-post, the stored ban must be inactive and still
            // unsubmitted rather than being marked submitted by the reply to the earlier post.
            assertFalse(ban.isSubmitted(), "the unban is still to be sent");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void otherPluginsUseTheApi() {
        var rey = t.join("Rey", null);
        t.link(rey, "gm-rey");
        // Rey goes offline but stays stored: known, not authenticated, and not kickable.
        t.quit("Rey");
        GSAuthApi api = t.api;

        assertTrue(api.isKnown(rey.uuid));
        assertFalse(api.isAuthenticated(rey.uuid));
        assertEquals(Optional.of(rey.uuid), api.findUuid("Rey").join());
        assertEquals(Optional.of("gm-rey"), api.findGuildMemberId(rey.uuid).join());
        assertTrue(api.ban(rey.uuid, CONSOLE, null, "Hacking", false, "r"));
        // A second ban on a player who is already banned returns false.
        assertFalse(api.ban(rey.uuid, CONSOLE, null, "Hacking", false, "r"));
        assertTrue(api.isBanned(rey.uuid));
        assertTrue(api.unban(rey.uuid, CONSOLE));
        api.mute(rey.uuid, CONSOLE, null, "Spamming", false, "m");
        assertTrue(api.isMuted(rey.uuid));
        assertTrue(api.unmute(rey.uuid, CONSOLE));
        api.warn(rey.uuid, CONSOLE, null, "Spamming", false, "w");
        assertTrue(api.isWarned(rey.uuid));
        // The kick fails because Rey is offline.
        assertFalse(api.kick(rey.uuid, CONSOLE, "Spamming", false, "k"));
        // A category name that does not resolve throws instead of returning false.
        assertThrows(IllegalArgumentException.class, () -> api.ban(rey.uuid, CONSOLE, null, "Nonsense", false, "r"));
        List<String> types = api.getReportLogs(rey.uuid).join().stream().map(ReportLog::getType).collect(Collectors.toList());
        // Only the five successful actions are logged, in order; the refused second ban, the
        // failed kick and the invalid-category ban add no entries.
        assertEquals(List.of("Permanent_Ban", "Unban", "Mute", "Unmute", "Warn"), types);
    }

    @Test
    void aLinkedPlayersNewAddressReplacesItsCachedEntry() {
        var tia = t.join("Tia", "10.3.3.1");
        t.link(tia, "gm-tia");
        assertEquals(1, t.core.getPlayerStorage().getUUIDForGuildMemberId("gm-tia").join().size());
        // Joining again under the same name keeps the UUID but changes the address; the guild
        // member's lookup must still give one entry, now with the new address.
        t.join("Tia", "10.3.3.2");
        var entries = t.core.getPlayerStorage().getUUIDForGuildMemberId("gm-tia").join();
        assertEquals(1, entries.size());
        assertEquals("10.3.3.2", entries.iterator().next().getHostAddress());
    }

    @Test
    void twoOverlappingFirstJoinsGetTheSameEntry() {
        var uma = JavaUserIdentity.of(UUID.randomUUID(), "Uma");
        // Both calls start before either is joined, so two first-time creations overlap.
        var first = t.core.getPlayerStorage().getOrCreate(uma);
        var second = t.core.getPlayerStorage().getOrCreate(uma);
        assertEquals(first.join().getId(), second.join().getId());
    }

    @Test
    void aBanAddedWhileThePlayersBansLoadIsRead() {
        var stored = new ArrayList<Ban>();
        var loadUnderWay = new CompletableFuture<List<Ban>>();
        // add stores the ban and completes at once; getBans returns the pending loadUnderWay until
        // the test completes it, then copies of what was stored; every other method returns null.
        var base = (IBanStorage) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IBanStorage.class}, (proxy, method, args) -> switch (method.getName()) {
            case "add" -> {
                stored.add((Ban) args[0]);
                yield CompletableFuture.completedFuture(null);
            }
            case "getBans" -> loadUnderWay.isDone() ? CompletableFuture.completedFuture(new ArrayList<>(stored)) : loadUnderWay;
            default -> null;
        });
        var cache = new BanCache(base);
        var vic = JavaUserIdentity.of(UUID.randomUUID(), "Vic");
        // Starts the player's load, which stays pending.
        var firstRead = cache.getBans(vic);
        var ban = new Ban(1, false, "DataGuild", new Date(), null, null, vic.playerUuid(), "Vic", null, CONSOLE, "CONSOLE", "hacking", false, "fly", true);
        cache.add(ban).join();
        // the load had read before the insert
        loadUnderWay.complete(new ArrayList<>());
        firstRead.join();
        assertEquals(List.of(ban), cache.getBans(vic).join());
    }

    @Test
    void unbanFailsWithoutStorage() {
        // Without a core, both unban forms report ERROR rather than throwing.
        assertEquals(UnbanResult.ERROR, new GSAuthApi(null, t.core.getServer()).unban(UUID.randomUUID(), CONSOLE, null));
        assertEquals(UnbanResult.ERROR, new GSAuthApi(null, t.core.getServer()).unbanIp(UUID.randomUUID(), CONSOLE, "10.9.9.9", null));
    }
}
