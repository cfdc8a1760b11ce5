/*
 * Persists ban records and answers ban lookups through the ban DAO of a shared DBContext,
 * returning every result as a CompletableFuture. Each method queues one task on this class's
 * single-thread executor, so the database work of successive calls runs one at a time, in
 * submission order and never on the caller's thread. A SQLException inside a task is rethrown as
 * RuntimeException, which completes the returned future exceptionally instead of throwing at the
 * call site. Unbanning and submission marking change flags on existing rows with raw UPDATE
 * statements, so reads also return lifted bans.
 */
package com.garnotia.minecraft.auth.common.db.repo;

import com.garnotia.minecraft.auth.common.db.api.IBanStorage;
import com.garnotia.minecraft.auth.common.db.model.Ban;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class BansDB implements IBanStorage {

    /**
     * Single worker thread; because tasks run in order, a read queued after an add or unban sees
     * that write.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final DBContext dbContext;

    public BansDB(DBContext dbContext) {
        this.dbContext = dbContext;
        init();
    }

    private void init() {
    }

    @Override
    public void shutdown() {
        // Stops accepting tasks, lets queued ones finish and blocks the caller for up to 10
        // seconds, returning after that wait whether or not the queue drained. Once shut down,
        // supplyAsync on this executor throws RejectedExecutionException straight out of add and
        // the other methods.
        try {
            executor.shutdown();
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public CompletableFuture<Void> add(Ban ban) {
        // Returning null from supplyAsync yields the CompletableFuture<Void> the interface
        // requires; completion means the insert finished.
        return CompletableFuture.supplyAsync(() -> {
            try {
                dbContext.getBanDao().create(ban);
                return null;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> update(Ban ban) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                dbContext.getBanDao().update(ban);
                return null;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> markSubmitted(Ban ban) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The row is marked only if its id and active flag both still equal the passed
                // ban, so a ban whose active state changed in the database after this object was
                // read stays unsubmitted. Both values bind as strings, so an active ban with id 42
                // binds "42" and "1".
                dbContext.getBanDao().updateRaw("UPDATE " + dbContext.getBanDao().getTableName() + " SET submitted = true WHERE id = ? AND active = ?", String.valueOf(ban.getId()), ban.isActive() ? "1" : "0");
                return null;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> unbanUser(String guildMemberId, UserIdentity identity) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Without a guild member id only the player's UUID is matched. With one, rows
                // matching either the UUID or the guild member id are deactivated, so bans
                // recorded under a linked account are lifted too.
                if (guildMemberId == null) {
                    dbContext.getBanDao().updateRaw("UPDATE " + dbContext.getBanDao().getTableName() + " SET active = false WHERE playerUuid = ?", identity.playerUuid().toString());
                } else {
                    dbContext.getBanDao().updateRaw("UPDATE " + dbContext.getBanDao().getTableName() + " SET active = false WHERE playerUuid = ? OR guildMemberId = ?", identity.playerUuid().toString(), guildMemberId);
                }

                return null;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> unbanHostAddress(String hostAddress) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Only rows flagged as IP bans for exactly this address are deactivated; account
                // bans issued from the same address stay active.
                dbContext.getBanDao().updateRaw("UPDATE " + dbContext.getBanDao().getTableName() + " SET active = false WHERE ipBan = true AND playerHostAddress = ?", hostAddress);
                return null;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<Ban>> getIpBans(String hostAddress) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Includes inactive rows, oldest id first, so active must be checked on each
                // result.
                return dbContext.getBanDao().queryBuilder().orderBy("id", true)
                        .where().eq("ipBan", true).and().eq("playerHostAddress", hostAddress)
                        .query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<Ban>> getBans(String guildMemberId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return dbContext.getBanDao().queryBuilder().orderBy("id", true)
                        .where().eq("guildMemberId", guildMemberId)
                        .query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<Ban>> getBans(UserIdentity identity) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return dbContext.getBanDao().queryBuilder().orderBy("id", true)
                        .where().eq("playerUuid", identity.playerUuid())
                        .query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<Ban>> getUnsubmittedBans() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Bans not yet marked by markSubmitted, including any whose mark was skipped by
                // its active check, oldest first.
                return dbContext.getBanDao().queryBuilder().orderBy("id", true)
                        .where().eq("submitted", false)
                        .query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

}
