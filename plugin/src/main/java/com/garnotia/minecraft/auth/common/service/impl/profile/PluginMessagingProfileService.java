/*
 * Tracks whether each player identity is authenticated using status messages passed to
 * handleMessage, and never runs a login itself. Each message stores its flag in a map and then
 * notifies the event manager's listeners. The two confirmation queries read that map, and the
 * evict methods remove entries from it. A read-write lock guards the HashMap, so queries can run
 * together while updates and evictions run alone. Every remote operation sends nothing and returns
 * a future that is already complete with a fixed value.
 */
package com.garnotia.minecraft.auth.common.service.impl.profile;

import com.garnotia.minecraft.auth.common.db.model.Ban;
import com.garnotia.minecraft.auth.common.db.model.ReportLog;
import com.garnotia.minecraft.auth.common.handler.LoginHandler;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.shared.event.GSAuthEventManager;
import com.garnotia.minecraft.auth.common.shared.messages.GSAuthUserAuthenticationStatus;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PluginMessagingProfileService implements IProfileService {
    /**
     * The value is the last status received for the identity. An identity with no entry has had no
     * status message yet or has been evicted.
     */
    private final Map<UserIdentity, Boolean> authenticatedCache = new HashMap<>();
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public PluginMessagingProfileService(final int cacheMinutes) {
    }

    @Override
    public CompletableFuture<Void> startLoginProcess(UserIdentity identity, LoginHandler loginHandler, boolean restart) {
        // No LoginHandler is stored or started here, and the returned future is already complete
        // with null.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public boolean getLoginConfirmation(UserIdentity identity) {
        this.lock.readLock().lock();
        try {
            final var b = this.authenticatedCache.get(identity);
            // The null check comes before unboxing, so an identity with no entry counts as not
            // confirmed.
            return b != null && b;
        } finally {
            this.lock.readLock().unlock();
        }
    }

@Override
    public boolean hasLoginConfirmation(UserIdentity identity) {
        this.lock.readLock().lock();
        try {
            // This is true for any stored status, including a false one, unlike
            // getLoginConfirmation.
            return this.authenticatedCache.containsKey(identity);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public void handleMessage(final GSAuthUserAuthenticationStatus status, final GSAuthEventManager eventManager) {
        this.lock.writeLock().lock();
        try {
            this.authenticatedCache.put(status.getIdentity(), status.isAuthenticated());
        } finally {
            this.lock.writeLock().unlock();
        }

        // Listeners are called after the write lock is released, so they run outside it and
        // already see the newly stored value.
        if (status.isAuthenticated()) {
            eventManager.fire(listener -> listener.onUserAuthenticated(status.getIdentity(), status.getGuildMemberId()));
        } else {
            eventManager.fire(listener -> listener.onUserUnauthenticated(status.getIdentity()));
        }
    }

    @Override
    public void evictRetention(Set<UserIdentity> onlinePlayers) {
        this.lock.writeLock().lock();
        try {
            // Removes every identity that is not in onlinePlayers. It works on a copy of the keys
            // so that the map is not changed while its key set is being iterated. For example,
            // entries A, B and C with only A online leave just A.
            final var toRemove = new HashSet<>(this.authenticatedCache.keySet());
            toRemove.removeAll(onlinePlayers);
            toRemove.forEach(this.authenticatedCache::remove);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public void evict(UserIdentity user) {
        this.lock.writeLock().lock();
        try {
            this.authenticatedCache.remove(user);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public CompletableFuture<Boolean> testConnection() {
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public CompletableFuture<Void> logUserLogin(String guildMemberId, UserIdentity identity) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Boolean> submitUserBan(Ban ban) {
        // Nothing is sent, and false is returned right away.
        return CompletableFuture.completedFuture(false);
    }

    @Override
    public CompletableFuture<Boolean> submitLogReport(ReportLog log) {
        return CompletableFuture.completedFuture(false);
    }

    @Override
    public CompletableFuture<String> invite(UUID uuid) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<String> verify(String guildMemberId) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void shutdown() {

    }
}
