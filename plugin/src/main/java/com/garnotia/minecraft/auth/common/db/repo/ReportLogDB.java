/*
 * Persists report log entries through the report-log DAO of a shared DBContext and serves them
 * counted, paged, or filtered by guild member id, player UUID or submitted flag. Each call queues
 * one task on a private single-thread executor, so tasks run one at a time in submission order off
 * the caller's thread. A SQLException completes the returned future exceptionally inside a
 * RuntimeException. None of the queries set an ordering, so row order is whatever the database
 * returns.
 */
package com.garnotia.minecraft.auth.common.db.repo;

import com.garnotia.minecraft.auth.common.db.api.IReportLogStorage;
import com.garnotia.minecraft.auth.common.db.model.ReportLog;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ReportLogDB implements IReportLogStorage {

    /**
     * Single worker thread; a read queued after add or update sees that write.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final DBContext dbContext;

    public ReportLogDB(DBContext dbContext) {
        this.dbContext = dbContext;
        init();
    }

    private void init() {
    }

    @Override
    public void shutdown() {
        // Waits up to 10 seconds for queued tasks; afterwards supplyAsync rejects new calls with
        // RejectedExecutionException.
        try {
            executor.shutdown();
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public CompletableFuture<Void> add(ReportLog reportLog) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                dbContext.getReportLogDao().create(reportLog);
                return null;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> update(ReportLog reportLog) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                dbContext.getReportLogDao().update(reportLog);
                return null;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Long> getCount() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Counts every row regardless of submitted state or owner.
                return dbContext.getReportLogDao().queryBuilder().countOf();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<ReportLog>> getReportLogs(long limitMin, long limitMax) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // limitMin is the zero-based offset and limitMax the exclusive end, so the page
                // size is their difference. For example, (20, 30) skips 20 rows and returns at
                // most 10.
                return dbContext.getReportLogDao().queryBuilder().offset(limitMin).limit(limitMax - limitMin).query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<ReportLog>> getReportLogs(String guildMemberId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Exact match on guildMemberId; unlike the paged query, no offset or limit
                // applies.
                return dbContext.getReportLogDao().queryBuilder()
                        .where().eq("guildMemberId", guildMemberId)
                        .query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<ReportLog>> getReportLogs(UserIdentity identity) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return dbContext.getReportLogDao().queryBuilder()
                        .where().eq("playerUuid", identity.playerUuid())
                        .query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<ReportLog>> getUnsubmittedReports() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Entries whose submitted column is false; within this class only update can
                // change that column.
                return dbContext.getReportLogDao().queryBuilder()
                        .where().eq("submitted", false)
                        .query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }
}
