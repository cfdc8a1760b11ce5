/*
 * Wraps another kick store and caches per-player kick lists in two Caffeine async caches, one
 * keyed by identity and one by guild member id. Each cache loads from the wrapped store on first
 * request. Writes go to the wrapped store first, and the new kick is then appended to any list
 * already cached. Unsubmitted-kick queries and shutdown pass straight through.
 */
package com.garnotia.minecraft.auth.common.db.cache;

import com.garnotia.minecraft.auth.common.db.api.IKickStorage;
import com.garnotia.minecraft.auth.common.db.model.Kick;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class KickCache implements IKickStorage {

    private final IKickStorage base;
    private final AsyncLoadingCache<UserIdentity, List<Kick>> cacheByIdentity;
    private final AsyncLoadingCache<String, List<Kick>> cacheByGuildMemberId;

    public KickCache(IKickStorage base) {
        this.base = base;
        // No size or expiry limit is set, so a loaded list stays cached, and within this class it
        // changes only through add.
        this.cacheByIdentity = Caffeine.newBuilder().buildAsync(
                (identity, executor) -> base.getKicks(identity)
        );
        this.cacheByGuildMemberId = Caffeine.newBuilder().buildAsync(
                (guildMemberId, executor) -> base.getKicks(guildMemberId)
        );
    }

    @Override
    public CompletableFuture<Void> add(Kick kick) {
        // The caches are touched only after the base write succeeds; if that write fails, the
        // returned future fails and no list changes.
        return base.add(kick).thenRun(() -> addCache(kick));
    }

    @Override
    public CompletableFuture<List<Kick>> getKicks(String guildMemberId) {
        return cacheByGuildMemberId.get(guildMemberId);
    }

    @Override
    public CompletableFuture<List<Kick>> getKicks(UserIdentity identity) {
        return cacheByIdentity.get(identity);
    }

    @Override
    public CompletableFuture<List<Kick>> getUnsubmittedKicks() {
        return base.getUnsubmittedKicks();
    }

    @Override
    public void shutdown() {
        base.shutdown();
    }

    private void addCache(Kick kick) {
        // The key is rebuilt from the kick's UUID and name with null as the third part, so it hits
        // only if it equals the key used when loading. A list that is not loaded yet is skipped,
        // because a later load reads the kick from the wrapped store.
        List<Kick> list = cacheByIdentity.synchronous().getIfPresent(JavaUserIdentity.of(kick.getPlayerUuid(), kick.getPlayerName(), null));
        if (list != null) {
            // The lock is on the list itself, because the same instance sits in the cached future
            // that getKicks returns to callers.
            synchronized (list) {
                list.add(kick);
            }
        }
        // A kick without a guild member id goes only into the identity cache.
        if (kick.getGuildMemberId().isPresent()) {
            list = cacheByGuildMemberId.synchronous().getIfPresent(kick.getGuildMemberId().get());
            if (list != null) {
                synchronized (list) {
                    list.add(kick);
                }
            }
        }
    }
}
