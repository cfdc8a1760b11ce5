package com.garnotia.minecraft.auth.common.service.impl.profile;

import com.garnotia.minecraft.auth.common.db.model.Ban;
import com.garnotia.minecraft.auth.common.db.model.ReportLog;
import com.garnotia.minecraft.auth.common.handler.LoginHandler;
import com.garnotia.minecraft.auth.common.service.IGarnoTiaMinecraftJavaUserAPI;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.service.impl.api.GarnoTiaMinecraftJavaUserAPILimiter;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one LoginHandler per identity in memory and forwards every remote call to the user API
 * through GarnoTiaMinecraftJavaUserAPILimiter.
 */
public class CachingProfileService implements IProfileService {
    private final IGarnoTiaMinecraftJavaUserAPI javaUserService;
    private final int cacheMinutes;
    private final Cache<UserIdentity, LoginHandler> loginHandlers;

    public CachingProfileService(final IGarnoTiaMinecraftJavaUserAPI javaUserService, final int cacheMinutes) {
        // Only the wrapped instance is stored, so no call reaches the passed-in service except
        // through GarnoTiaMinecraftJavaUserAPILimiter.
        this.javaUserService = new GarnoTiaMinecraftJavaUserAPILimiter(javaUserService);
        this.cacheMinutes = cacheMinutes;
        // Entries expire after this many minutes without any read or write. Zero or a negative
        // value is raised to one minute, so 0 gives a 1-minute expiry.
        // Each read or write resets the timer. For example, with 5, a handler untouched for 5
        // minutes is removed and getLoginConfirmation then returns false.
        this.loginHandlers = Caffeine.newBuilder()
                .expireAfterAccess(Math.max(1, cacheMinutes), TimeUnit.MINUTES)
                .build();
    }

    @Override
    public CompletableFuture<Void> startLoginProcess(final UserIdentity identity, final LoginHandler loginHandler, final boolean restart) {
        // If a handler is already cached, the new one takes over from it instead of starting a
        // fresh login, and the returned future comes from takeOver.
        final var inCache = this.loginHandlers.getIfPresent(identity);
        if (inCache != null && !restart) {
            // The new handler is stored before takeOver runs, so later lookups already reach it.
            this.loginHandlers.put(identity, loginHandler);
            return loginHandler.takeOver(inCache);
        }

        this.loginHandlers.put(identity, loginHandler);
        loginHandler.startLoginProcess();

        return loginHandler.getFuture();
    }

    @Override
    public boolean getLoginConfirmation(UserIdentity identity) {
        final var handler = this.loginHandlers.getIfPresent(identity);
        // A missing or expired entry counts as not authed.
        if (handler == null) return false;
        return handler.isAuthed();
    }

    @Override
    public boolean hasLoginConfirmation(UserIdentity identity) {
        final var handler = this.loginHandlers.getIfPresent(identity);
        // Becomes true once the handler reaches COMPLETE, whether or not the player ended up
        // authed.
        return handler != null && handler.getState() == LoginHandler.State.COMPLETE;
    }

    @Override
    public void evictRetention(Set<UserIdentity> onlinePlayers) {
        // Touching the entries refreshes their access-based expiry
        for (final var onlinePlayer : onlinePlayers) this.loginHandlers.getIfPresent(onlinePlayer);
    }

    @Override
    public void evict(UserIdentity user) {
        this.loginHandlers.invalidate(user);
    }

    @Override
    public CompletableFuture<Boolean> testConnection() {
        return javaUserService.testConnection();
    }

    @Override
    public CompletableFuture<Void> logUserLogin(String guildMemberId, UserIdentity identity) {
        return javaUserService.postUserLogin(guildMemberId, identity);
    }

    @Override
    public CompletableFuture<Boolean> submitUserBan(Ban ban) {
        return javaUserService.postUserBan(ban);
    }

    @Override
    public CompletableFuture<Boolean> submitLogReport(ReportLog log) {
        return javaUserService.postLogReport(log);
    }

    @Override
    public CompletableFuture<String> invite(UUID uuid) {
        return javaUserService.postInvite(uuid);
    }

    @Override
    public CompletableFuture<String> verify(String guildMemberId) {
        return javaUserService.postVerify(guildMemberId);
    }

    @Override
    public void shutdown() {
        this.javaUserService.shutdown();
    }
}
