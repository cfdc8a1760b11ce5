/*
 * Immutable. WebHookServiceBase keeps one of these per player UUID and completes the future with
 * the invite, or with an empty Optional once timeoutAt has passed.
 */
package com.garnotia.minecraft.auth.common.webhook.model;

import com.garnotia.minecraft.auth.common.shared.model.impl.webhook.GuildInvite;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * A pending wait for the guildInvite webhook of one player, until timeoutAt (epoch millis).
 */
public class RequestInvite {
    private final UUID playerUuid;
    private final long timeoutAt;
    /**
     * This is the very future the awaiting caller received, so completing it here completes
     * theirs.
     */
    private final CompletableFuture<Optional<GuildInvite>> future;

    public RequestInvite(UUID playerUuid, long timeoutAt, CompletableFuture<Optional<GuildInvite>> future) {
        this.playerUuid = playerUuid;
        this.timeoutAt = timeoutAt;
        this.future = future;
    }

    public long getTimeoutAt() {
        return timeoutAt;
    }

    public CompletableFuture<Optional<GuildInvite>> getFuture() {
        return future;
    }
}
