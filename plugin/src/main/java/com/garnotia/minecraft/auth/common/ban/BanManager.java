/*
 * Keeps the server's ban records as CompletableFuture chains over IBanStorage. It answers whether
 * a player, guild member or host address is under a ban in force, creates and lifts bans, and
 * imports bans in bulk. Creating or lifting a ban writes storage first, then a report log entry,
 * then notifies the integrations, and each step starts only after the previous one completes.
 * Alongside this, a single-thread scheduler pushes bans not yet submitted to the profile service
 * about once a minute, until shutdown sets stopSyncNow and stops the scheduler.
 */
package com.garnotia.minecraft.auth.common.ban;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.db.api.IBanStorage;
import com.garnotia.minecraft.auth.common.db.model.Ban;
import com.garnotia.minecraft.auth.common.integration.IntegrationManager;
import com.garnotia.minecraft.auth.common.reportlog.ReportLogManager;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.checkerframework.checker.nullness.qual.Nullable;

public class BanManager {
    /**
     * Has one thread, so sync passes never overlap; each pass schedules the next one itself
     * instead of running at a fixed rate.
     */
    private final ScheduledThreadPoolExecutor syncExecutor;
    /**
     * Volatile because shutdown writes it from the caller's thread while the sync thread reads it
     * between bans and before rescheduling.
     */
    private volatile boolean stopSyncNow = false;
    private final IBanStorage db;
    private final ReportLogManager reportLogManager;
    private final IntegrationManager integrationManager;
    private final IProfileService service;
    private final ILogger logger;

    public BanManager(IBanStorage db, ReportLogManager reportLogManager, IntegrationManager integrationManager, IProfileService service, ILogger logger) {
        this.db = db;
        this.reportLogManager = reportLogManager;
        this.integrationManager = integrationManager;
        this.service = service;
        this.logger = logger;
        init();

        // Created after the fields are set because the first sync pass, started right away below,
        // reads db, service and logger.
        syncExecutor = new ScheduledThreadPoolExecutor(1);
        // With this off, a sync still waiting out its one-minute delay is dropped at shutdown, so
        // awaitTermination waits only for a pass that is already running.
        syncExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        syncExecutor.execute(this::syncAPI);
    }

    private void init() {
    }

    public CompletableFuture<Boolean> isUserBanned(String guildMemberId) {
        // A ban counts when it is active and either has no end time (permanent) or ends after now.
        // For example, an active ban ending an hour from now counts, and one that ended a minute
        // ago does not. An empty list gives false.
        return db.getBans(guildMemberId).thenApply(bans -> bans
                .stream()
                .filter(Ban::isActive)
                .anyMatch(b -> b.getTimestampEnding() == null || b.getTimestampEnding().getTime() > System.currentTimeMillis()));
    }

    /**
     * Same test as the guild member form, applied to the bans that storage returns for the
     * identity.
     */
    public CompletableFuture<Boolean> isUserBanned(UserIdentity identity) {
        return db.getBans(identity).thenApply(bans -> bans
                .stream()
                .filter(Ban::isActive)
                .anyMatch(b -> b.getTimestampEnding() == null || b.getTimestampEnding().getTime() > System.currentTimeMillis()));
    }

    /**
     * True when an IP ban in force lies on the player.
     */
    public CompletableFuture<Boolean> isUserIpBanned(UserIdentity identity) {
        // Applies the same expiry test, but only to bans flagged as IP bans among those stored for
        // the identity.
        return db.getBans(identity).thenApply(bans -> bans
                .stream()
                .filter(b -> b.isActive() && b.isIpBan())
                .anyMatch(b -> b.getTimestampEnding() == null || b.getTimestampEnding().getTime() > System.currentTimeMillis()));
    }

    /**
     * True when an IP ban in force lies on the host address.
     */
    public CompletableFuture<Boolean> isHostAddressBanned(String hostAddress) {
        // True exactly when getSignificantActiveIpBan finds a ban, so its permanent-then-timed
        // rule applies here too.
        return getSignificantActiveIpBan(hostAddress).thenApply(Optional::isPresent);
    }

    /**
     * The end time decides the kind of ban: null makes a permanent ban with a Permanent_Ban log
     * entry, and any date makes a Temporary_Ban entry.
     */
    public CompletableFuture<Ban> banUser(String organization, Date banTime, @Nullable Date endTime, @Nullable String guildMemberId, UUID playerUuid, String playerName, @Nullable String playerHostAddress, boolean ipBan, @Nullable String reporterGuildMemberId, UUID reporterPlayerUuid, String reporterPlayerName, String category, boolean wasChildInvolved, String message) {
        Ban b = new Ban(
                0,
                false,
                organization,
                null,
                banTime,
                endTime,
                guildMemberId,
                playerUuid,
                playerName,
                playerHostAddress,
                ipBan,
                reporterGuildMemberId,
                reporterPlayerUuid,
                reporterPlayerName,
                category,
                wasChildInvolved,
                message,
                true
        );
        // If storing or logging fails, the later steps are skipped and the returned future
        // completes exceptionally. integrationManager.ban runs on whatever thread completes the
        // log step, and nothing waits on its result. The returned value is the same Ban instance
        // that was handed to db.add.
        return db.add(b)
                .thenCompose(v -> reportLogManager.log(organization, endTime != null ? "Temporary_Ban" : "Permanent_Ban", banTime, guildMemberId, playerUuid, playerName, reporterGuildMemberId, reporterPlayerUuid, reporterPlayerName, category, message))
                .thenRun(() -> integrationManager.ban(playerUuid, playerName, reporterPlayerUuid, reporterPlayerName, message, banTime, endTime))
                .thenApply(ignore -> b);
    }

    public CompletableFuture<Void> unbanUser(String organization, Date unbanTime, @Nullable String guildMemberId, UUID playerUuid, String playerName, @Nullable String reporterGuildMemberId, UUID reporterPlayerUuid, String reporterPlayerName, String message) {
        // Storage lifts the bans matched by the guild member id and by an identity built from UUID
        // and name. The log entry uses the type Unban with category unban, and the integrations
        // receive no message.
        return db
                .unbanUser(guildMemberId, JavaUserIdentity.of(playerUuid, playerName))
                .thenCompose(v -> reportLogManager.log(organization, "Unban", unbanTime, guildMemberId, playerUuid, playerName, reporterGuildMemberId, reporterPlayerUuid, reporterPlayerName, "unban", message))
                .thenRun(() -> integrationManager.unban(playerUuid, playerName, reporterPlayerUuid, reporterPlayerName, unbanTime));
    }

    /**
     * Lifts the IP bans on the host address; logged and passed to integrations like unbanUser.
     */
    public CompletableFuture<Void> unbanIpUser(String organization, Date unbanTime, String hostAddress, @Nullable String guildMemberId, UUID playerUuid, String playerName, @Nullable String reporterGuildMemberId, UUID reporterPlayerUuid, String reporterPlayerName, String message) {
        // Only the host address selects which bans are lifted; the guild member and player details
        // serve only the log entry and the integrations.
        return db
                .unbanHostAddress(hostAddress)
                .thenCompose(v -> reportLogManager.log(organization, "Unban", unbanTime, guildMemberId, playerUuid, playerName, reporterGuildMemberId, reporterPlayerUuid, reporterPlayerName, "unban", message))
                .thenRun(() -> integrationManager.unban(playerUuid, playerName, reporterPlayerUuid, reporterPlayerName, unbanTime));
    }

    /**
     * Stores bans from another plugin one after another, without report logs or integrations.
     */
    public CompletableFuture<Void> importBans(List<Ban> bans) {
        // Seeded with a completed future, so an empty list returns at once. Each add starts only
        // after the previous one finishes, and a failed add skips all later ones and fails the
        // result.
        var future = CompletableFuture.<Void>completedFuture(null);
        for (var b : bans)
            future = future.thenCompose(i -> db.add(b));
        return future;
    }

    public CompletableFuture<List<Ban>> getBans(UserIdentity identity) {
        // Passes straight through to storage, with no filtering for active or expired bans.
        return db.getBans(identity);
    }

    public CompletableFuture<List<Ban>> getBans(String guildMemberId) {
        return db.getBans(guildMemberId);
    }

    public CompletableFuture<Optional<Ban>> getSignificantActiveBan(UserIdentity identity) {
        // A permanent active ban is preferred over a timed one. Timed bans count only if they have
        // not yet ended. Ties go to the first in list order. Without one, an IP ban on the
        // identity's host address counts.
        return getBans(identity).thenApply(bans -> bans.stream()
                .filter(Ban::isActive)
                .filter(b -> b.getTimestampEnding() == null)
                .findFirst()
                .or(() -> bans.stream()
                        .filter(Ban::isActive)
                        .filter(b -> b.getTimestampEnding() != null && b.getTimestampEnding().getTime() > System.currentTimeMillis())
                        .findFirst()))
                .thenCompose(ban -> ban.isPresent() || identity.playerHostAddress() == null
                        ? CompletableFuture.completedFuture(ban)
                        : getSignificantActiveIpBan(identity.playerHostAddress()));
    }

    /**
     * Same choice as getSignificantActiveBan, over the IP bans that storage returns for the host
     * address: the first active permanent ban, else the first active ban whose end lies in the
     * future, else empty.
     */
    public CompletableFuture<Optional<Ban>> getSignificantActiveIpBan(String hostAddress) {
        return db.getIpBans(hostAddress).thenApply(bans -> bans.stream()
                .filter(Ban::isActive)
                .filter(b -> b.getTimestampEnding() == null)
                .findFirst()
                .or(() -> bans.stream()
                        .filter(Ban::isActive)
                        .filter(b -> b.getTimestampEnding() != null && b.getTimestampEnding().getTime() > System.currentTimeMillis())
                        .findFirst()));
    }

    public CompletableFuture<Optional<Ban>> getSignificantActiveBan(String guildMemberId) {
        // Same permanent-first rule, applied to the bans of a guild member, with no fallback to a
        // host address.
        return getBans(guildMemberId).thenApply(bans -> bans.stream()
                .filter(Ban::isActive)
                .filter(b -> b.getTimestampEnding() == null)
                .findFirst()
                .or(() -> bans.stream()
                        .filter(Ban::isActive)
                        .filter(b -> b.getTimestampEnding() != null && b.getTimestampEnding().getTime() > System.currentTimeMillis())
                        .findFirst()));
    }

    public void shutdown() {
        // Sets the flag before shutting down so that a running pass stops between bans and does
        // not reschedule. Waits at most ten seconds, ignores whether the pass finished, and prints
        // rather than rethrows any error, including an interrupt.
        try {
            stopSyncNow = true; // should stop the next iteration
            syncExecutor.shutdown();
            syncExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void syncAPI() {
        // Exceptions from a pass are swallowed so that one failed pass does not end the loop. The
        // next pass starts one minute after this one ends.
        try {
            doSync();
        } catch (Exception ignore) {
        }
        if (!stopSyncNow) {
            syncExecutor.schedule(this::syncAPI, 1, TimeUnit.MINUTES);
        }
    }

    private void doSync() {
        // Blocks the sync thread until storage answers; a failure here ends the pass, and syncAPI
        // swallows it.
        final List<Ban> toSubmit = db.getUnsubmittedBans().join();
        int submitted = 0;
        int failed = 0;
        for (Ban ban : toSubmit) {
            if (stopSyncNow) {
                break;
            }

            try {
                // A ban is marked submitted only after the service reports success. A false result
                // leaves the ban for the next pass and counts in neither total, while an exception
                // from the service or from markSubmitted counts as failed.
                boolean success = service.submitUserBan(ban).join();
                if (success) {
                    db.markSubmitted(ban).join();
                    submitted += 1;
                }
            } catch (Exception ignore) {
                failed += 1;
            }
        }
        // Nothing is logged for a pass with nothing submitted or failed, so an idle sync stays
        // quiet.
        if (submitted > 0) {
            logger.info("Submitted " + submitted + " bans to the API");
        }
        if (failed > 0) {
            logger.info("Failed to submit " + failed + " bans to the API");
        }
    }
}
