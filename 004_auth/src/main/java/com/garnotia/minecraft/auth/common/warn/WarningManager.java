/*
 * Stores player warnings and answers whether a player currently has one in force, looked up by
 * guild member id or by identity. Issuing a warning stores it, then writes a "Warn" report log
 * through ReportLogManager, then notifies the integrations. A single-thread executor reruns a sync
 * task one minute after each run ends until shutdown sets the stop flag.
 */
package com.garnotia.minecraft.auth.common.warn;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.db.api.IWarningStorage;
import com.garnotia.minecraft.auth.common.db.model.Warning;
import com.garnotia.minecraft.auth.common.integration.IntegrationManager;
import com.garnotia.minecraft.auth.common.reportlog.ReportLogManager;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.checkerframework.checker.nullness.qual.Nullable;

public class WarningManager {

    private final ScheduledThreadPoolExecutor syncExecutor;
    /**
     * Volatile because shutdown writes it from another thread while the sync thread reads it
     * before rescheduling.
     */
    private volatile boolean stopSyncNow = false;
    private final IWarningStorage db;
    private final ReportLogManager reportLogManager;
    private final IntegrationManager integrationManager;
    private final IProfileService service;
    private final ILogger logger;

    public WarningManager(final IWarningStorage db, final ReportLogManager reportLogManager, final IntegrationManager integrationManager, final IProfileService service, final ILogger logger) {
        this.db = db;
        this.reportLogManager = reportLogManager;
        this.integrationManager = integrationManager;
        this.service = service;
        this.logger = logger;

        this.init();

        syncExecutor = new ScheduledThreadPoolExecutor(1);
        // A sync run already waiting is dropped at shutdown instead of running after its delay.
        syncExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        syncExecutor.execute(this::syncAPI);
    }

    private void init() {
    }

    public CompletableFuture<Boolean> isUserWarning(final String guildMemberId) {
        // A user counts as warned if any active warning has no end time or ends later than now.
        // For example, an active warning that ended one second ago gives false, and an inactive
        // warning with no end time is filtered out before the test.
        return this.db.getWarnings(guildMemberId).thenApply(warnings -> warnings.stream().filter(Warning::isActive).anyMatch(w -> w.getTimestampEnding() == null || w.getTimestampEnding().getTime() > System.currentTimeMillis()));
    }

    /**
     * Uses the same rule as the guild member id overload, but looks up warnings by identity.
     */
    public CompletableFuture<Boolean> isUserWarning(final UserIdentity identity) {
        return this.db.getWarnings(identity).thenApply(warnings -> warnings.stream().filter(Warning::isActive).anyMatch(w -> w.getTimestampEnding() == null || w.getTimestampEnding().getTime() > System.currentTimeMillis()));
    }

    public CompletableFuture<Void> warnUser(final String organization, final Date warningTime, @Nullable final Date endTime, @Nullable final String guildMemberId, final UUID playerUuid, final String playerName,
                                            final String reporterGuildMemberId, final UUID reporterPlayerUuid, final String reporterPlayerName, final String category, final boolean wasChildInvolved, final String message) {
        Warning warning = new Warning(0, false, organization, warningTime, endTime, guildMemberId, playerUuid, playerName, reporterGuildMemberId, reporterPlayerUuid, reporterPlayerName, category, wasChildInvolved, message, true);
        // The stages run in order: store the warning, then log it as a "Warn" report, then notify
        // integrations. If an earlier stage fails, the later ones are skipped and the returned
        // future completes exceptionally.
        return db.add(warning).thenCompose(v -> reportLogManager.log(organization, "Warn", warningTime, guildMemberId, playerUuid, playerName, reporterGuildMemberId, reporterPlayerUuid, reporterPlayerName, category, message)).thenRun(() -> {
            integrationManager.warn(playerUuid, playerName, reporterPlayerUuid, reporterPlayerName, message, warningTime, endTime);
        });
    }

    public CompletableFuture<List<Warning>> getWarnings(final UserIdentity identity) {
        return db.getWarnings(identity);
    }

    public CompletableFuture<List<Warning>> getWarnings(final String guildMemberId) {
        return db.getWarnings(guildMemberId);
    }

    public void shutdown() {
        try {
            this.stopSyncNow = true;
            syncExecutor.shutdown();
            // Waits up to ten seconds for a run in progress. The boolean result of
            // awaitTermination is not checked.
            syncExecutor.awaitTermination(10L, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void syncAPI() {
        try {
            // Exceptions are swallowed so that the one-minute rescheduling loop keeps going after
            // a failed run.
            doSync();
        } catch (Exception ignored) {
        }
        if (!stopSyncNow) {
            syncExecutor.schedule(this::syncAPI, 1L, TimeUnit.MINUTES);
        }
    }

    private void doSync() {
    }


}
