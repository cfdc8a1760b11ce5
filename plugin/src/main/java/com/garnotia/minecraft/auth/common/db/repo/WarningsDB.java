/*
 * Persists warnings and answers warning lookups through the warning DAO of a shared DBContext.
 * Each method queues one task on a private single-thread executor, so database work runs in
 * submission order off the caller's thread. A SQLException completes the returned future
 * exceptionally inside a RuntimeException. unwarnUser sets active to false on matching rows rather
 * than deleting them, so every read returns lifted warnings alongside active ones, oldest id
 * first.
 */
package com.garnotia.minecraft.auth.common.db.repo;

import com.garnotia.minecraft.auth.common.db.api.IWarningStorage;
import com.garnotia.minecraft.auth.common.db.model.Warning;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class WarningsDB implements IWarningStorage {

    /**
     * One worker thread; a read queued after add, update or unwarnUser sees that write.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final DBContext dbContext;

    public WarningsDB(DBContext dbContext) {
        this.dbContext = dbContext;
        init();
    }

    private void init() {
    }

    @Override
    public void shutdown() {
        // Queued tasks may finish during the 10-second wait; calls made afterwards throw
        // RejectedExecutionException from supplyAsync.
        try {
            executor.shutdown();
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public CompletableFuture<Void> add(Warning warning) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                dbContext.getWarningDao().create(warning);
                return null;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> update(Warning warning) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // ORMLite update rewrites the row matched by the warning's id, so the object must
                // come from an earlier add or query.
                dbContext.getWarningDao().update(warning);
                return null;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> unwarnUser(String guildMemberId, UserIdentity identity) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Without a guild member id only the UUID matches. With one, warnings under either
                // key are cleared in a single statement.
                if (guildMemberId == null) {
                    dbContext.getWarningDao().updateRaw("UPDATE " + dbContext.getWarningDao().getTableName() + " SET active = false WHERE playerUuid = ?", identity.playerUuid().toString());
                } else {
                    dbContext.getWarningDao().updateRaw("UPDATE " + dbContext.getWarningDao().getTableName() + " SET active = false WHERE playerUuid = ? OR guildMemberId = ?", identity.playerUuid().toString(), guildMemberId);
                }

                return null;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<Warning>> getWarnings(String guildMemberId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return dbContext.getWarningDao().queryBuilder().orderBy("id", true)
                        .where().eq("guildMemberId", guildMemberId)
                        .query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<Warning>> getWarnings(UserIdentity identity) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return dbContext.getWarningDao().queryBuilder().orderBy("id", true)
                        .where().eq("playerUuid", identity.playerUuid())
                        .query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<Warning>> getUnsubmittedWarnings() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Warnings whose submitted flag is false; update with a changed flag is the only
                // write in this class that alters it.
                return dbContext.getWarningDao().queryBuilder().orderBy("id", true)
                        .where().eq("submitted", false)
                        .query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

}
