/*
 * Immutable. WebHookServiceBase keeps one of these per guild member id and completes the future
 * with the verification, or with an empty Optional once timeoutAt has passed.
 */
package com.garnotia.minecraft.auth.common.webhook.model;

import com.garnotia.minecraft.auth.common.shared.model.impl.webhook.GuildVerify;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * A pending wait for the playerVerification webhook of one guild member, until timeoutAt (epoch
 * millis).
 */
public class RequestVerify {
    private final String guildMemberId;
    private final long timeoutAt;
    /**
     * This is the very future the awaiting caller received, so completing it here completes
     * theirs.
     */
    private final CompletableFuture<Optional<GuildVerify>> future;

    public RequestVerify(String guildMemberId, long timeoutAt, CompletableFuture<Optional<GuildVerify>> future) {
        this.guildMemberId = guildMemberId;
        this.timeoutAt = timeoutAt;
        this.future = future;
    }

    public long getTimeoutAt() {
        return timeoutAt;
    }

    public CompletableFuture<Optional<GuildVerify>> getFuture() {
        return future;
    }
}
