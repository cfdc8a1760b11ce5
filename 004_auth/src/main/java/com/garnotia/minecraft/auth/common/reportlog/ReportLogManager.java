/*
 * Records report logs in storage and, on a single background thread, pushes those not yet
 * submitted to the profile service's API. The constructor starts the first sync at once. Each run
 * reschedules itself one minute after it ends until shutdown sets the stop flag. The read methods
 * pass straight through to storage.
 */
package com.garnotia.minecraft.auth.common.reportlog;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.db.api.IReportLogStorage;
import com.garnotia.minecraft.auth.common.db.model.ReportLog;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ReportLogManager {

    private final ScheduledThreadPoolExecutor syncExecutor;
    /**
     * This flag is written by shutdown on the caller's thread and read by the sync thread, which
     * is why it is volatile. The sync thread checks it between reports and again before it
     * schedules the next run.
     */
    private volatile boolean stopSyncNow = false;
    private final IReportLogStorage db;
    private final IProfileService service;
    private final ILogger logger;

    public ReportLogManager(final IReportLogStorage db, final IProfileService service, final ILogger logger) {
        this.db = db;
        this.service = service;
        this.logger = logger;

        // With one worker thread, sync runs never overlap, so a report is not submitted twice at
        // the same time.
        syncExecutor = new ScheduledThreadPoolExecutor(1);
        // Once shutdown is called, any pending next run is dropped instead of waiting out its
        // one-minute delay.
        syncExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        syncExecutor.execute(this::syncAPI);
    }

    public CompletableFuture<Void> log(final String organization, final String type, final Date reportTime, final String guildMemberId, final UUID playerUuid, final String playerName, final String reporterGuildMemberId, final UUID reporterPlayerUuid, final String reporterPlayerName, final String category, final String description) {
        // The report starts out unsubmitted, so the next sync run picks it up through
        // getUnsubmittedReports.
        ReportLog log = new ReportLog(0, false, type, organization, reportTime, guildMemberId, playerUuid, playerName, reporterGuildMemberId, reporterPlayerUuid, reporterPlayerName, category, description);
        return db.add(log);
    }

    public CompletionStage<Long> getCount() {
        return db.getCount();
    }

    public CompletionStage<List<ReportLog>> getAllReportLogs(final int limitMin, final int limitMax) {
        return db.getReportLogs(limitMin, limitMax);
    }

    public CompletionStage<List<ReportLog>> getReportLogs(final String guildMemberId) {
        return db.getReportLogs(guildMemberId);
    }

    public CompletionStage<List<ReportLog>> getReportLogs(final UserIdentity identity) {
        return db.getReportLogs(identity);
    }

    public void shutdown() {
        try {
            this.stopSyncNow = true;
            syncExecutor.shutdown();
            // Waits up to ten seconds for a sync run already in progress. The run sees the stop
            // flag and exits after its current report.
            syncExecutor.awaitTermination(10L, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions from a run are swallowed so that one failing run does not end the loop. The next
     * run is scheduled one minute after this one finishes, not on a fixed clock.
     */
    private void syncAPI() {
        try {
            doSync();
        } catch (Exception ignored) {
        }
        if (!stopSyncNow) {
            syncExecutor.schedule(this::syncAPI, 1L, TimeUnit.MINUTES);
        }
    }

    private void doSync() {
        // The joins block the sync thread, so reports are submitted one after another.
        List<ReportLog> toSubmit = db.getUnsubmittedReports().join();
        int submitted = 0;
        int failed = 0;

        for (ReportLog log : toSubmit) {
            if (stopSyncNow) {
                break;
            }

            try {
                // A report is marked and saved only when the API returns true. A false result
                // counts neither as submitted nor as failed, so the report stays queued. For
                // example, with five reports where three return true, one returns false and one
                // throws, the log shows "Submitted 3" and "Failed to submit 1".
                boolean success = service.submitLogReport(log).join();
                if (success) {
                    log.submitted();
                    db.update(log).join();
                    submitted++;
                }

            } catch (Exception ex) {
                failed++;
            }
        }
        if (submitted > 0) {
            logger.info("Submitted " + submitted + " reports to the API");
        }
        if (failed > 0) {
            logger.info("Failed to submit " + failed + " reports to the API");
        }
    }


}
