/*
 * Asynchronous kick storage over the kick DAO from DBContext. Each operation is queued on one
 * private single-thread executor, so database work runs one task at a time in the order it was
 * submitted. A SQLException is wrapped in a RuntimeException, so the returned future completes
 * exceptionally instead of throwing to the caller. All three queries return matching rows in
 * ascending id order. shutdown stops the executor, so it must come after the last queued call.
 */
package com.garnotia.minecraft.auth.common.db.repo;

import com.garnotia.minecraft.auth.common.db.api.IKickStorage;
import com.garnotia.minecraft.auth.common.db.model.Kick;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class KicksDB implements IKickStorage {

    /**
     * A single worker thread serialises every DAO call made by this class and keeps them off the
     * caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final DBContext dbContext;

    public KicksDB(DBContext dbContext) {
        this.dbContext = dbContext;
        init();
    }

    private void init() {

    }

    @Override
    public CompletableFuture<Void> add(Kick kick) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                this.dbContext.getKickDao().create(kick);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            // The future carries no value; it only signals that the insert finished or failed.
            return null;
        }, executor);
    }

    @Override
    public CompletableFuture<List<Kick>> getKicks(String guildMemberId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Rows come back in ascending id order and are filtered by guild member id; if
                // nothing matches, the list is empty.
                return this.dbContext.getKickDao()
                        .queryBuilder()
                        .orderBy("id", true)
                        .where().eq("guildMemberId", guildMemberId)
                        .query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<Kick>> getKicks(UserIdentity identity) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The same ascending-id query as the guild-member overload, filtered on the
                // identity's player UUID instead.
                return this.dbContext.getKickDao()
                        .queryBuilder()
                        .orderBy("id", true)
                        .where().eq("playerUuid", identity.playerUuid())
                        .query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<Kick>> getUnsubmittedKicks() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Only rows whose submitted column is false are returned, oldest id first.
                return this.dbContext.getKickDao()
                        .queryBuilder()
                        .orderBy("id", true)
                        .where().eq("submitted", false)
                        .query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public void shutdown() {
        // Queued tasks still run, but the wait for them is capped at ten seconds; any exception,
        // including an interrupt, is ignored.
        try {
            this.executor.shutdown();
            this.executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
    }
}
