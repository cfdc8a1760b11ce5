/*
 * Stores and looks up player records through the DAO held by the shared DB context, and creates
 * the players table at construction when the context is operational. Every query runs as a task on
 * one single-threaded executor, so tasks run one at a time in submission order and each public
 * method returns a future instead of blocking. SQL failures are rethrown as unchecked exceptions,
 * which complete the returned future exceptionally. Because getOrCreate and exists chain on get,
 * each of them becomes two or more executor tasks.
 */
package com.garnotia.minecraft.auth.common.db.repo.player;

import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.db.repo.DBContext;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class PlayersDB implements IPlayerStorage {


    /**
     * With one worker thread, no two database calls from this class run at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final DBContext dbContext;

    public PlayersDB(DBContext dbContext) {
        this.dbContext = dbContext;
        init();
    }


    private void init() {
        try {
            // When the context is not operational, no table is created and the constructor still
            // returns; a SQLException here is only printed.
            if (dbContext.isOperational()) {
                TableUtils.createTableIfNotExists(dbContext.getConnection(), PlayerEntry.class);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void shutdown() {
        try {
            // shutdown lets tasks already in the queue finish, the wait is capped at ten seconds,
            // and any interruption is swallowed.
            executor.shutdown();
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (Exception ignored) {}
    }

    @Override
    public CompletableFuture<Void> add(PlayerEntry player) {
        // supplyAsync needs a value, so the Void future completes with null once create returns.
        return CompletableFuture.supplyAsync(() -> {
            try {
                dbContext.getPlayerDao().create(player);
                return null;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> update(PlayerEntry player) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                dbContext.getPlayerDao().update(player);
                return null;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Optional<PlayerEntry>> get(UserIdentity identity) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // queryForFirst yields null when no row matches the UUID, and that null becomes an
                // empty Optional.
                return Optional.ofNullable(dbContext.getPlayerDao()
                    .queryBuilder().where()
                    .eq("playerUuid", identity.playerUuid()).queryForFirst());
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Boolean> exists(UserIdentity identity) {
        // Any failure of the lookup passes unchanged to the returned future.
        return get(identity).thenApply(Optional::isPresent);
    }

    @Override
    public CompletableFuture<PlayerEntry> getOrCreate(UserIdentity identity) {
        return get(identity).thenCompose(existing -> {
            if (existing.isPresent()) {
                return CompletableFuture.completedFuture(existing.get());
            } else {
                PlayerEntry playerEntry = new PlayerEntry(null, identity.playerUuid(), identity.playerName());
                // Returns the same instance that was passed to create, which ORMLite fills with
                // the generated id. If an overlapping call inserted the player first, the insert
                // fails on the unique uuid and that stored entry is returned.
                return add(playerEntry).thenApply(e -> playerEntry)
                    .exceptionallyCompose(ex -> get(identity).thenCompose(stored -> stored.map(CompletableFuture::completedFuture).orElseGet(() -> CompletableFuture.failedFuture(ex))));
            }
        });
    }

    @Override
    public CompletableFuture<Set<PlayerEntry>> getUUIDForGuildMemberId(String guildMemberId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Returns every entry linked to the given member id, or an empty set when none
                // match.
                return new HashSet<>(dbContext.getPlayerDao().queryBuilder().where()
                    .eq("guildMemberId", guildMemberId)
                    .query());
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Set<String>> getAllPlayerNames() {
        return CompletableFuture.supplyAsync(() -> {
            // The try block closes the raw results; each row holds only the name column, and
            // duplicate names collapse into a single set element.
            try  (GenericRawResults<String[]> res = dbContext.getPlayerDao().queryRaw("SELECT playerName FROM " + dbContext.getPlayerDao().getTableName())){
                return res.getResults().stream().map(e -> e[0]).collect(Collectors.toSet());
            } catch (IOException | SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Optional<UUID>> getUUIDForPlayerName(String playerName) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                QueryBuilder<PlayerEntry, Integer> qb = dbContext.getPlayerDao().queryBuilder();
                qb.where().eq("playerName", playerName);
                // Sorting by id descending with a limit of 1 picks the entry with that name that
                // was inserted most recently; for example, if ids 3 and 7 share the name, the UUID
                // of row 7 is returned.
                qb.orderBy("id", false);
                qb.limit(1L);
                return Optional.ofNullable(qb.queryForFirst()).map(PlayerEntry::getPlayerUuid);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }
}
