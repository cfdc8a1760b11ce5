/*
 * Keeps player rows keyed by UUID, holding name, host address and guild member id, and answers
 * lookups by each of these. Every single query runs as a task on a private single-thread executor.
 * exists, getOrCreate and the alt lookups are built by chaining or reusing those futures rather
 * than blocking, so the steps of one getOrCreate are queued separately and another task can run
 * between them. getOrCreate reads first, then either refreshes the stored address or inserts a new
 * row, and re-reads when the insert fails.
 */
package com.garnotia.minecraft.auth.common.db.repo;

import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.db.model.PlayerEntry;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.j256.ormlite.dao.GenericRawResults;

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

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final DBContext dbContext;


    public PlayersDB(DBContext dbContext) {
        this.dbContext = dbContext;
        init();
    }

    private void init() {
    }

    @Override
    public void shutdown() {
        try {
            executor.shutdown();
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public CompletableFuture<Void> add(PlayerEntry player) {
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
                // queryForFirst yields null when no row has this UUID, and that becomes an empty
                // Optional.
                return Optional.ofNullable(dbContext.getPlayerDao().queryBuilder().where()
                        .eq("playerUuid", identity.playerUuid())
                        .queryForFirst());
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Boolean> exists(UserIdentity identity) {
        // Completes false, not exceptionally, when no row exists; a query failure still fails it.
        return get(identity).thenApply(Optional::isPresent);
    }

    @Override
    public CompletableFuture<PlayerEntry> getOrCreate(UserIdentity identity) {
        return get(identity).thenCompose(existing -> {
            if (existing.isPresent()) {
                // A known player joining from a new address gets it stored for IP bans and alts.
                PlayerEntry entry = existing.get();
                // A null address never overwrites the stored one. For example, with stored address
                // A and a join from B, the entry is set to B and returned only after the update
                // task completes.
                if (identity.playerHostAddress() != null && !identity.playerHostAddress().equals(entry.getHostAddress())) {
                    entry.setHostAddress(identity.playerHostAddress());
                    return update(entry).thenApply(e -> entry);
                }
                return CompletableFuture.completedFuture(entry);
            }

            // If the re-read after a failed insert finds no row either, the future fails with the
            // insert's exception.
            PlayerEntry playerEntry = new PlayerEntry(identity);
            // Completes with the same instance that was passed to add. If an overlapping call
            // inserted the player first, the insert fails on the unique uuid and that stored entry
            // is returned.
            return add(playerEntry).thenApply(e -> playerEntry)
                    .exceptionallyCompose(ex -> get(identity).thenCompose(stored -> stored.map(CompletableFuture::completedFuture).orElseGet(() -> CompletableFuture.failedFuture(ex))));
        });
    }

    @Override
    public CompletableFuture<Set<PlayerEntry>> getUUIDForGuildMemberId(String guildMemberId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Every player row linked to the guild member id, collected into a set.
                return new HashSet<>(dbContext.getPlayerDao().queryBuilder().where().eq("guildMemberId", guildMemberId).query());
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Set<String>> getAllPlayerNames() {
        return CompletableFuture.supplyAsync(() -> {
            // Each raw row is a String array whose element 0 is playerName. Try-with-resources
            // closes the results, and collecting to a set merges players who share a name.
            try (GenericRawResults<String[]> res = dbContext.getPlayerDao().queryRaw("SELECT playerName FROM " + dbContext.getPlayerDao().getTableName())) {
                return res.getResults().stream().map(e -> e[0]).collect(Collectors.toSet());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Set<PlayerEntry>> getAltsForGuildMemberId(String guildMemberId) {
        // Null returns an empty set at once without queuing a task.
        if (guildMemberId == null) {
            return CompletableFuture.completedFuture(Set.of());
        }
        // The alts of a guild member are all player rows linked to it.
        return getUUIDForGuildMemberId(guildMemberId);
    }

    @Override
    public CompletableFuture<Set<PlayerEntry>> getAltsForHostAddress(String hostAddress) {
        if (hostAddress == null) {
            return CompletableFuture.completedFuture(Set.of());
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Exact match on the stored hostAddress, which getOrCreate keeps at the latest
                // join address, so a player who has since joined from elsewhere is no longer
                // listed for the old address.
                return new HashSet<>(dbContext.getPlayerDao().queryBuilder().where().eq("hostAddress", hostAddress).query());
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Optional<UUID>> getUUIDForPlayerName(String playerName) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                var qb = dbContext.getPlayerDao().queryBuilder();
                qb.where().eq("playerName", playerName);
                // Newest id first with limit 1, so when several rows share this exact name, the
                // most recently inserted one decides the UUID.
                qb.orderBy("id", false);
                qb.limit(1L);
                return Optional.ofNullable(qb.queryForFirst()).map(PlayerEntry::getPlayerUuid);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }
}
