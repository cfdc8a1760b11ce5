/*
 * Tracks one LoginHandler per user identity so that login status can be asked for after the
 * process has started. Every other call is forwarded to the user API. A repeated start for the
 * same identity hands the earlier handler to the new one. Calling evictRetention with the online
 * players keeps their entries alive, while offline entries expire.
 */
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
 * Keeps one LoginHandler per identity, dropped after cacheMinutes without access. API calls go
 * through GarnoTiaMinecraftJavaUserAPILimiter wrapping the given service.
 */
public class CachingProfileService implements IProfileService {

    private final IGarnoTiaMinecraftJavaUserAPI javaUserService;
    private final int cacheMinutes;
    private final Cache<UserIdentity, LoginHandler> loginHandlers;

    public CachingProfileService(final IGarnoTiaMinecraftJavaUserAPI javaUserService, final int cacheMinutes) {
        // The raw service is not kept, so every API call made through this class passes through
        // the limiter.
        this.javaUserService = new GarnoTiaMinecraftJavaUserAPILimiter(javaUserService);
        this.cacheMinutes = cacheMinutes;
        // Expiry counts from the last access, and any getIfPresent read resets it.
        this.loginHandlers = Caffeine.newBuilder().expireAfterAccess(cacheMinutes, TimeUnit.MINUTES).build();
    }

    @Override
    public CompletableFuture<Void> startLoginProcess(final UserIdentity identity, final LoginHandler loginHandler) {
        // When a handler is already cached, the new one replaces it in the cache and its takeOver
        // of the old handler supplies the returned future. Otherwise the new handler starts from
        // scratch.
        final LoginHandler inCache = this.loginHandlers.getIfPresent(identity);
        if (inCache != null) {
            this.loginHandlers.put(identity, loginHandler);
            return loginHandler.takeOver(inCache);
        } else {
            this.loginHandlers.put(identity, loginHandler);
            loginHandler.startLoginProcess();
            return loginHandler.getFuture();
        }
    }

    @Override
    public boolean getLoginConfirmation(final UserIdentity identity) {
        final LoginHandler handler = this.loginHandlers.getIfPresent(identity);
        // The result is false when no handler is cached, whether login was never started, the
        // entry expired or it was evicted.
        if (handler == null) {
            return false;
        }

        return handler.isAuthed();
    }

    @Override
    public boolean hasLoginConfirmation(final UserIdentity identity) {
        final LoginHandler handler = this.loginHandlers.getIfPresent(identity);
        // This reports only whether the handler reached COMPLETE, whatever the outcome.
        // getLoginConfirmation reports isAuthed instead.
        return handler != null && handler.getState() == LoginHandler.State.COMPLETE;
    }

    @Override
    public void evictRetention(final Set<UserIdentity> onlinePlayers) {
        // Reading each online player's entry resets its access timer. Players left out of the set
        // lose their handler once cacheMinutes pass with no other access.
        for (UserIdentity onlinePlayer : onlinePlayers) {
            this.loginHandlers.getIfPresent(onlinePlayer);
        }
    }

    @Override
    public void evict(final UserIdentity user) {
        // Removes the entry at once rather than waiting for it to expire.
        this.loginHandlers.invalidate(user);
    }

    @Override
    public CompletableFuture<Boolean> testConnection() {
        return this.javaUserService.testConnection();
    }

    @Override
    public CompletableFuture<Void> logUserLogin(final String guildMemberId, final UserIdentity identity) {
        return this.javaUserService.postUserLogin(guildMemberId, identity);
    }

    @Override
    public CompletableFuture<Boolean> submitUserBan(Ban ban) {
        return this.javaUserService.postUserBan(ban);
    }

    @Override
    public CompletableFuture<Boolean> submitLogReport(ReportLog log) {
        return this.javaUserService.postLogReport(log);
    }

    @Override
    public CompletableFuture<String> invite(UUID uuid) {
        return this.javaUserService.postInvite(uuid);
    }

    @Override
    public CompletableFuture<String> verify(String guildMemberId) {
        return this.javaUserService.postVerify(guildMemberId);
    }

    @Override
    public void shutdown() {
        this.javaUserService.shutdown();
    }
}
