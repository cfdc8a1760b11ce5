/*
 * Caches mute lists in front of another IMuteStorage, keyed by player identity and by guild member
 * id, with each miss filled by the base's matching getMutes. New mutes are stored in base and then
 * appended to lists already cached; unmuting drops the affected lists so they reload. No entry has
 * a size or expiry bound.
 */
package com.garnotia.minecraft.auth.common.db.cache;

import com.garnotia.minecraft.auth.common.db.api.IMuteStorage;
import com.garnotia.minecraft.auth.common.db.model.MuteEntry;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class MuteCache implements IMuteStorage {

    private final IMuteStorage base;
    private final AsyncLoadingCache<UserIdentity, List<MuteEntry>> cacheByIdentity;
    private final AsyncLoadingCache<String, List<MuteEntry>> cacheByGuildMemberId;

    public MuteCache(final IMuteStorage base) {
        this.base = base;
        this.cacheByIdentity = Caffeine.newBuilder().buildAsync((identity, executor) -> base.getMutes(identity));
        this.cacheByGuildMemberId = Caffeine.newBuilder().buildAsync((guildMemberId, executor) -> base.getMutes(guildMemberId));
    }

    @Override
    public CompletableFuture<Void> add(final MuteEntry mute) {
        // addCache runs only once base.add completes normally; a failed add leaves the cached
        // lists untouched.
        return base
                .add(mute)
                .thenRun(() -> addCache(mute));
    }

    @Override
    public CompletableFuture<Void> unmuteUser(final String guildMemberId, final UserIdentity identity) {
        return base
                .unmuteUser(guildMemberId, identity)
                .thenRun(() -> {
                    this.cacheByIdentity.synchronous().invalidate(identity);
                    // A null guild member id gives no key to target, so all member-keyed lists are
                    // dropped.
                    if (guildMemberId != null) {
                        this.cacheByGuildMemberId.synchronous().invalidate(guildMemberId);
                    } else {
                        this.cacheByGuildMemberId.synchronous().invalidateAll();
                    }
                });
    }

    @Override
    public CompletableFuture<List<MuteEntry>> getMutes(final UserIdentity identity) {
        return this.cacheByIdentity.get(identity);
    }

    @Override
    public CompletableFuture<List<MuteEntry>> getMutes(final String guildMemberId) {
        return this.cacheByGuildMemberId.get(guildMemberId);
    }

    @Override
    public void shutdown() {
        this.base.shutdown();
    }

    /**
     * Appends the mute only to lists already loaded, locking each list while it changes, so loaded
     * lists must be mutable. A key with no cached list is left alone and later loads the mute from
     * base.
     */
    private void addCache(MuteEntry mute) {
        List<MuteEntry> list;

        list = this.cacheByIdentity.synchronous().getIfPresent(JavaUserIdentity.of(mute.getPlayerUuid(), mute.getPlayerName()));
        if (list != null) {
            synchronized (list) {
                list.add(mute);
            }
        }

        // A mute with no guild member id is tracked only under its player identity.
        if (mute.getGuildMemberId().isPresent()) {
            list = this.cacheByGuildMemberId.synchronous().getIfPresent(mute.getGuildMemberId().get());
            if (list != null) {
                synchronized (list) {
                    list.add(mute);
                }
            }
        }
    }

}
