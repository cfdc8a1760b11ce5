/*
 * Stores report logs and sends the unsubmitted ones to the API in the background. Logs come in
 * through the log overloads or importLogs and go to storage. A single-thread executor runs syncAPI
 * at construction and again one minute after each run ends. doSync submits each pending log
 * through the profile service and marks it submitted on success. shutdown sets stopSyncNow, which
 * both ends the current batch and stops the rescheduling.
 */
package com.garnotia.minecraft.auth.common.reportlog;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.api.Category;
import com.garnotia.minecraft.auth.common.db.api.IReportLogStorage;
import com.garnotia.minecraft.auth.common.db.model.ReportLog;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.checkerframework.checker.nullness.qual.Nullable;

public class ReportLogManager {

  /**
   * There is one thread, so sync runs never overlap; each run schedules the next instead of using
   * a fixed rate.
   */
  private final ScheduledThreadPoolExecutor syncExecutor;
  /**
   * Volatile because shutdown writes it from another thread while the sync thread reads it.
   */
  private volatile boolean stopSyncNow = false;
  private final IReportLogStorage db;
  private final IProfileService service;
  private final ILogger logger;

  public ReportLogManager(IReportLogStorage db,
      IProfileService service,
      ILogger logger) {
    this.db = db;
    this.service = service;
    this.logger = logger;

    syncExecutor = new ScheduledThreadPoolExecutor(1);
    // Drops the pending one-minute sync once shutdown is called, so termination does not wait for
    // it.
    syncExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    syncExecutor.execute(this::syncAPI);
  }

  public CompletableFuture<Void> log(String organization, String type,
      Date reportTime, @Nullable String guildMemberId, UUID playerUuid,
      String playerName, @Nullable String reporterGuildMemberId, UUID reporterPlayerUuid,
      String reporterPlayerName, String category, String description) {
    // Id 0 and submitted false mark a new, unsent log; this overload stores no server id and no
    // duration.
    ReportLog log = new ReportLog(0, false, type, organization, null, reportTime, guildMemberId,
        playerUuid, playerName, reporterGuildMemberId, reporterPlayerUuid, reporterPlayerName,
        category, description);

    return db.add(log);
  }

  public CompletableFuture<Void> log(String organization, @Nullable String uniqueServerId, String type,
      Date reportTime, @Nullable Duration duration, @Nullable String guildMemberId, UUID playerUuid,
      String playerName, @Nullable String reporterGuildMemberId, UUID reporterPlayerUuid,
      String reporterPlayerName, Category category, String description) {
    // The category is stored by its id, the form the API and the older callers use.
    ReportLog log = new ReportLog(0, false, type, organization, uniqueServerId, reportTime, duration,
        guildMemberId, playerUuid, playerName, reporterGuildMemberId, reporterPlayerUuid,
        reporterPlayerName, category.getId(), description);

    return db.add(log);
  }

  /**
   * Stores logs from another plugin one after another, keeping their submitted flag.
   */
  public CompletableFuture<Void> importLogs(List<ReportLog> logs) {
    // Chains each add after the previous one completes, and an empty list returns the completed
    // seed. If one add fails, the later thenCompose stages are skipped and the failure reaches the
    // caller.
    var future = CompletableFuture.<Void>completedFuture(null);
    for (var l : logs)
      future = future.thenCompose(i -> db.add(l));
    return future;
  }

  public CompletableFuture<Long> getCount() {
    return db.getCount();
  }
  public CompletableFuture<List<ReportLog>> getAllReportLogs(int limitMin, int limitMax) {
    return db.getReportLogs(limitMin, limitMax);
  }
  public CompletableFuture<List<ReportLog>> getReportLogs(String guildMemberId) {
    return db.getReportLogs(guildMemberId);
  }
  public CompletableFuture<List<ReportLog>> getReportLogs(UserIdentity identity) {
    return db.getReportLogs(identity);
  }

  public void shutdown() {
    try {
      stopSyncNow = true;
      syncExecutor.shutdown();
      syncExecutor.awaitTermination(10, TimeUnit.SECONDS);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void syncAPI() {
    // Any exception from a run is swallowed, so the next run is still scheduled.
    try {
      doSync();
    } catch (Exception ignore) {
    }

    if (!stopSyncNow) {
      syncExecutor.schedule(this::syncAPI, 1, TimeUnit.MINUTES);
    }
  }

  private void doSync() {
    final List<ReportLog> toSubmit = db.getUnsubmittedReports().join();
    int submitted = 0;
    int failed = 0;
    for (ReportLog log : toSubmit) {
      // Checked for each log, so shutdown stops a long batch between submissions.
      if (stopSyncNow) {
        break;
      }
      try {
        final boolean success = service.submitLogReport(log).join();
        // A false result leaves the log unmarked and counts it as neither submitted nor failed;
        // only exceptions increase failed.
        if (success) {
          // The log is marked only after the API confirms it. If update then throws, the log
          // counts as failed even though the API already has it.
          log.submitted();
          db.update(log).join();
          submitted++;
        }
      } catch (Exception ignore) {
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
