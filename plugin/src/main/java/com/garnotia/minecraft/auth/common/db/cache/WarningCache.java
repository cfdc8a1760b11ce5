/*
 * Puts a read-through cache in front of another warning storage, holding loaded warning lists in
 * two Caffeine async caches, one keyed by player identity and one by guild member id. Reads are
 * served from these caches, and a miss loads the list from the wrapped storage. Writes go to the
 * wrapped storage first, and the cached lists are changed only after its future completes. Adds
 * and updates patch lists that are already cached in place, while unwarning drops the affected
 * entries so they reload. Unsubmitted warnings and shutdown pass straight through without touching
 * either cache.
 */
package com.garnotia.minecraft.auth.common.db.cache;

import com.garnotia.minecraft.auth.common.db.api.IWarningStorage;
import com.garnotia.minecraft.auth.common.db.model.Warning;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class WarningCache implements IWarningStorage {

    private final IWarningStorage base;
    /**
     * The builders set no size or expiry limit, so entries stay until they are invalidated here.
     * Both caches can hold the same Warning under different keys, which is why every write path
     * has to touch both.
     */
    private final AsyncLoadingCache<UserIdentity, List<Warning>> cacheByIdentity;
    private final AsyncLoadingCache<String, List<Warning>> cacheByGuildMemberId;

    public WarningCache(IWarningStorage base) {
        this.base = base;
        this.cacheByIdentity = Caffeine.newBuilder()
                .buildAsync((identity, executor) -> base.getWarnings(identity));
        this.cacheByGuildMemberId = Caffeine.newBuilder()
                .buildAsync((guildMemberId, executor) -> base.getWarnings(guildMemberId));
    }

    @Override
    public CompletableFuture<Void> add(Warning warning) {
        // thenRun runs only if the base write completes normally. If the write fails, the cache is
        // left untouched and the returned future carries the same failure.
        return base.add(warning)
                .thenRun(() -> addCache(warning));
    }

    @Override
    public CompletableFuture<Void> update(Warning warning) {
        return base.update(warning)
                .thenRun(() -> updateCache(warning));
    }

    @Override
    public CompletableFuture<Void> unwarnUser(String guildMemberId, UserIdentity identity) {
        return base.unwarnUser(guildMemberId, identity)
                .thenRun(() -> {
                    // The entry is dropped instead of edited, so the next getWarnings call reloads
                    // the list from the base storage with the unwarn already applied.
                    cacheByIdentity.synchronous().invalidate(identity);
                    if (guildMemberId != null) {
                        cacheByGuildMemberId.synchronous().invalidate(guildMemberId);
                    } else {
                        // With no guild member id, the code cannot tell which guild key holds this
                        // player's warnings, so it clears the whole guild cache.
                        cacheByGuildMemberId.synchronous().invalidateAll();
                    }
                });
    }

    @Override
    public CompletableFuture<List<Warning>> getWarnings(UserIdentity identity) {
        // On a miss, the loader set up in the constructor calls base.getWarnings, and callers
        // asking for the same key share that pending future.
        return cacheByIdentity.get(identity);
    }

    @Override
    public CompletableFuture<List<Warning>> getWarnings(String guildMemberId) {
        return cacheByGuildMemberId.get(guildMemberId);
    }

    @Override
    public CompletableFuture<List<Warning>> getUnsubmittedWarnings() {
        // This result is not cached, so each call queries the base storage.
        return base.getUnsubmittedWarnings();
    }

    @Override
    public void shutdown() {
        base.shutdown();
    }

    /**
     * Only lists that are already cached are patched. An absent entry is left alone, because a
     * later load from the base storage will already include the new warning. The identity key is
     * rebuilt from the warning's uuid and name, so it matches only if it equals the key used in
     * getWarnings. Each list is locked on itself because the same list object is handed to
     * readers.
     */
    private void addCache(Warning warning) {
        List<Warning> list = cacheByIdentity.synchronous().getIfPresent(JavaUserIdentity.of(warning.getPlayerUuid(), warning.getPlayerName()));
        if (list != null) {
            synchronized (list) {
                list.add(warning);
            }
        }
        // A warning without a guild member id is kept only in the identity cache.
        if (warning.getGuildMemberId().isPresent()) {
            list = cacheByGuildMemberId.synchronous().getIfPresent(warning.getGuildMemberId().get());
            if (list != null) {
                synchronized (list) {
                    list.add(warning);
                }
            }
        }
    }

    /**
     * This uses the same lookup and locking as addCache, but replaces an entry by id instead of
     * always appending.
     */
    private void updateCache(Warning warning) {
        List<Warning> list = cacheByIdentity.synchronous().getIfPresent(JavaUserIdentity.of(warning.getPlayerUuid(), warning.getPlayerName()));
        if (list != null) {
            synchronized (list) {
                updateList(list, warning);
            }
        }
        if (warning.getGuildMemberId().isPresent()) {
            list = cacheByGuildMemberId.synchronous().getIfPresent(warning.getGuildMemberId().get());
            if (list != null) {
                synchronized (list) {
                    updateList(list, warning);
                }
            }
        }
    }

    /**
     * Scans from the end and replaces the first warning whose id matches. If none matches, the
     * warning is appended. For example, with cached ids [3, 5, 7], updating id 5 replaces index 1,
     * while updating id 9 appends it and gives four entries.
     */
    private void updateList(List<Warning> list, Warning warning) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getId() == warning.getId()) {
                list.set(i, warning);
                return;
            }
        }
        list.add(warning);
    }

}
