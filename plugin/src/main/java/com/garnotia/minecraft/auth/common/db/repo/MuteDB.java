/*
 * Persists mute records and answers mute lookups through the mute DAO of a shared DBContext. Each
 * operation runs as a task on a private single-thread executor, so tasks execute one at a time in
 * submission order. A SQLException inside a task completes the returned future exceptionally with
 * a wrapping RuntimeException. Unmuting sets active to false on matching rows instead of deleting
 * them, so lookups also return lifted mutes.
 */
package com.garnotia.minecraft.auth.common.db.repo;

import com.garnotia.minecraft.auth.common.db.api.IMuteStorage;
import com.garnotia.minecraft.auth.common.db.model.MuteEntry;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MuteDB implements IMuteStorage {

    /**
     * One worker thread for this repository; a lookup queued after add or unmuteUser sees that
     * write.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final DBContext dbContext;

    public MuteDB(DBContext dbContext) {
        this.dbContext = dbContext;
        init();
    }

    private void init() {
    }

    @Override
    public void shutdown() {
        // Blocks the caller up to 10 seconds while queued tasks finish; calls made later throw
        // RejectedExecutionException from supplyAsync.
        try {
            executor.shutdown();
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Adds a mute to the database
     *
     * @param mute The mute to add
     */
    @Override
    public CompletableFuture<Void> add(MuteEntry mute) {
        // The null result gives the Void future; completion means the insert finished.
        return CompletableFuture.supplyAsync(() -> {
            try {
                dbContext.getMuteDao().create(mute);
                return null;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    /**
     * Lifts a mute from a user.
     *
     * @param identity The identity of the user to unmute
     */
    @Override
    public CompletableFuture<Void> unmuteUser(String guildMemberId, UserIdentity identity) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Without a guild member id only the UUID is matched. With one, mutes under either
                // the UUID or the guild member id are lifted in a single statement.
                if (guildMemberId == null) {
                    dbContext.getMuteDao().updateRaw("UPDATE " + dbContext.getMuteDao().getTableName() + " SET active = false WHERE playerUuid = ?", identity.playerUuid().toString());
                } else {
                    dbContext.getMuteDao().updateRaw("UPDATE " + dbContext.getMuteDao().getTableName() + " SET active = false WHERE playerUuid = ? OR guildMemberId = ?", identity.playerUuid().toString(), guildMemberId);
                }

                return null;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<MuteEntry>> getMutes(String guildMemberId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // All mutes for the guild member, active or not, oldest id first.
                return dbContext.getMuteDao().queryBuilder().orderBy("id", true)
                        .where().eq("guildMemberId", guildMemberId)
                        .query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<MuteEntry>> getMutes(UserIdentity identity) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return dbContext.getMuteDao().queryBuilder().orderBy("id", true)
                        .where().eq("playerUuid", identity.playerUuid())
                        .query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

}
