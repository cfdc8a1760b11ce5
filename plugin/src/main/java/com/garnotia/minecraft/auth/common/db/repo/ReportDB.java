/*
 * Stores and queries Report rows through a DBContext, returning a CompletableFuture for each
 * operation. All database calls run on one single-thread executor, so they run one at a time in
 * the order they were submitted. The table is created when the object is constructed, provided the
 * context is operational. A SQLException inside a task is rethrown as a RuntimeException, which
 * makes the returned future complete exceptionally. Every query sorts by ascending id.
 */
package com.garnotia.minecraft.auth.common.db.repo;

import com.garnotia.minecraft.auth.common.db.api.IReportStorage;
import com.garnotia.minecraft.auth.common.db.model.Report;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ReportDB implements IReportStorage {

    /**
     * One worker thread serializes all DAO access, so an add followed by an update of the same
     * report runs in that order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final DBContext dbContext;

    public ReportDB(DBContext dbContext) {
        this.dbContext = dbContext;

        // Runs synchronously on the constructing thread, not on the executor, so the table exists
        // before any task is queued.
        init();
    }

    private void init() {
        try {
            // When the context is not operational, table creation is skipped without any message.
            if (dbContext.isOperational()) {
                TableUtils.createTableIfNotExists(dbContext.getConnection(), Report.class);
            }
        } catch (SQLException e) {
            // A SQLException whose message contains "CREATE INDEX" is dropped silently. Any other
            // exception is only printed, and construction still succeeds.
            if (e.getMessage().contains("CREATE INDEX")) {
                return;
            }
            e.printStackTrace();
        }
    }

    @Override
    public void shutdown() {
        try {
            executor.shutdown();
            // Tasks already queued keep running for up to 10 seconds. New add or query calls after
            // shutdown are rejected by the executor. Interruption or any other exception while
            // waiting is ignored.
            executor.awaitTermination(10L, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
    }

    @Override
    public CompletableFuture<Void> add(Report report) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // ORMLite sets the generated id on the passed report once the row is inserted.
                dbContext.getReportDao().create(report);
                return null;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> update(Report report) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // ORMLite matches the row by id, so the report must have been added, or loaded,
                // before updating it.
                dbContext.getReportDao().update(report);
                return null;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<Report>> getReports(String guildMemberId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Returns only reports whose guild member id equals the argument, oldest id first.
                return dbContext.getReportDao().queryBuilder().orderBy("id", true).where().eq("guildMemberId", guildMemberId).query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<Report>> getReports(UserIdentity identity) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Only the player UUID from the identity is used for matching.
                return dbContext.getReportDao().queryBuilder().orderBy("id", true).where().eq("playerUuid", identity.playerUuid()).query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<Report>> getReports() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return dbContext.getReportDao().queryBuilder().orderBy("id", true).query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<Report>> getUnsubmittedReports() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Reports drop out of this result once submitted() has been called and the change
                // has been stored with update.
                return dbContext.getReportDao().queryBuilder().orderBy("id", true).where().eq("submitted", false).query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }
}
