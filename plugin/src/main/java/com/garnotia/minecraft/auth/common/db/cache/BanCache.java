/*
 * Keeps ban lists in memory in front of another IBanStorage, keyed both by player identity and by
 * guild member id, each filled from the base on a miss. Every write goes to the base first; only
 * when its future succeeds are the cached lists patched in place or invalidated, so a failed write
 * leaves them as they were and the caller sees the failure. IP-ban and unsubmitted-ban queries
 * skip the cache and always reach the base.
 */
package com.garnotia.minecraft.auth.common.db.cache;

import com.garnotia.minecraft.auth.common.db.api.IBanStorage;
import com.garnotia.minecraft.auth.common.db.model.Ban;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class BanCache implements IBanStorage {

    private final IBanStorage base;
    /**
     * Neither cache sets a size or expiry bound, so a list stays until a write invalidates it.
     */
    private final AsyncLoadingCache<UserIdentity, List<Ban>> cacheByIdentity;
    private final AsyncLoadingCache<String, List<Ban>> cacheByGuildMemberId;

    public BanCache(final IBanStorage base) {
        this.base = base;
        // The loader returns the base's own future, so concurrent misses for one key share a
        // single base read; the list it yields is the one addCache later mutates.
        this.cacheByIdentity = Caffeine.newBuilder().buildAsync((identity, executor) -> base.getBans(identity));
        this.cacheByGuildMemberId = Caffeine.newBuilder().buildAsync((guildMemberId, executor) -> base.getBans(guildMemberId));
    }

    @Override
    public CompletableFuture<Void> add(final Ban ban) {
        // addCache runs only after base.add succeeds, so a ban that failed to store never reaches
        // the cached lists.
        return base
                .add(ban)
                .thenRun(() -> addCache(ban));
    }

    @Override
    public CompletableFuture<Void> update(final Ban ban) {
        return base
                .update(ban)
                .thenRun(() -> updateCache(ban));
    }

    @Override
    public CompletableFuture<Void> markSubmitted(final Ban ban) {
        // Only base knows whether the row took the mark, so the player's cached lists reload.
        return base
                .markSubmitted(ban)
                .thenRun(() -> {
                    this.cacheByIdentity.synchronous().invalidate(JavaUserIdentity.of(ban.getPlayerUuid(), ban.getPlayerName()));
                    ban.getGuildMemberId().ifPresent(this.cacheByGuildMemberId.synchronous()::invalidate);
                });
    }

    @Override
    public CompletableFuture<Void> unbanUser(final String guildMemberId, final UserIdentity identity) {
        return base
                .unbanUser(guildMemberId, identity)
                .thenRun(() -> {
                    // Both lists of the unbanned player are dropped rather than edited, so the
                    // next read reloads them with the base's updated state.
                    this.cacheByIdentity.synchronous().invalidate(identity);

                    // Without a guild member id the player's member entry cannot be found, so
                    // every member list is dropped.
                    if (guildMemberId != null) {
                        this.cacheByGuildMemberId.synchronous().invalidate(guildMemberId);
                    } else {
                        this.cacheByGuildMemberId.synchronous().invalidateAll();
                    }
                });
    }

    @Override
    public CompletableFuture<Void> unbanHostAddress(final String hostAddress) {
        // Which players' cached lists hold the lifted bans is unknown, so all are reloaded.
        return base
                .unbanHostAddress(hostAddress)
                .thenRun(() -> {
                    this.cacheByIdentity.synchronous().invalidateAll();
                    this.cacheByGuildMemberId.synchronous().invalidateAll();
                });
    }

    @Override
    public CompletableFuture<List<Ban>> getIpBans(final String hostAddress) {
        // Goes straight to base on each call, since neither cache is keyed by host address.
        return base.getIpBans(hostAddress);
    }

    @Override
    public CompletableFuture<List<Ban>> getBans(final UserIdentity identity) {
        return this.cacheByIdentity.get(identity);
    }

    @Override
    public CompletableFuture<List<Ban>> getBans(final String guildMemberId) {
        return this.cacheByGuildMemberId.get(guildMemberId);
    }

    @Override
    public CompletableFuture<List<Ban>> getUnsubmittedBans() {
        // Always read from base, since the unsubmitted set is not cached.
        return base.getUnsubmittedBans();
    }

    @Override
    public void shutdown() {
        this.base.shutdown();
    }

    /**
     * Appends only to lists that are already cached; an uncached key loads from base on its next
     * read, and a list still loading is dropped, since its read may predate this write. Lists are
     * changed in place under their own lock, so loaded lists must be mutable.
     */
    private void addCache(Ban ban) {
        List<Ban> list;

        list = this.cacheByIdentity.synchronous().getIfPresent(JavaUserIdentity.of(ban.getPlayerUuid(), ban.getPlayerName()));
        if (list != null) {
            synchronized (list) {
                list.add(ban);
            }
        } else {
            this.cacheByIdentity.synchronous().invalidate(JavaUserIdentity.of(ban.getPlayerUuid(), ban.getPlayerName()));
        }

        if (ban.getGuildMemberId().isPresent()) {
            list = this.cacheByGuildMemberId.synchronous().getIfPresent(ban.getGuildMemberId().get());
            if (list != null) {
                synchronized (list) {
                    list.add(ban);
                }
            } else {
                this.cacheByGuildMemberId.synchronous().invalidate(ban.getGuildMemberId().get());
            }
        }
    }

    /**
     * Same pattern as addCache, but an existing ban with the same id is replaced instead of a
     * duplicate appended, so repeated updates keep one copy per list.
     */
    private void updateCache(Ban ban) {
        List<Ban> list;

        list = this.cacheByIdentity.synchronous().getIfPresent(JavaUserIdentity.of(ban.getPlayerUuid(), ban.getPlayerName()));
        if (list != null) {
            synchronized (list) {
                updateList(list, ban);
            }
        } else {
            this.cacheByIdentity.synchronous().invalidate(JavaUserIdentity.of(ban.getPlayerUuid(), ban.getPlayerName()));
        }

        if (ban.getGuildMemberId().isPresent()) {
            list = this.cacheByGuildMemberId.synchronous().getIfPresent(ban.getGuildMemberId().get());
            if (list != null) {
                synchronized (list) {
                    updateList(list, ban);
                }
            } else {
                this.cacheByGuildMemberId.synchronous().invalidate(ban.getGuildMemberId().get());
            }
        }
    }

    /**
     * Scans from the end and replaces the first ban whose id matches; with no match the ban is
     * appended. Example: for ids [4, 7] an update of 7 sets index 1, while an update of 9 gives
     * [4, 7, 9].
     */
    private void updateList(List<Ban> list, Ban ban) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getId() == ban.getId()) {
                list.set(i, ban);
                return;
            }
        }
        list.add(ban);
    }

}
