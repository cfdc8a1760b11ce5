package com.garnotia.minecraft.auth.common.webhook;

import com.garnotia.minecraft.auth.common.shared.model.impl.webhook.GuildInvite;
import com.garnotia.minecraft.auth.common.shared.model.impl.webhook.GuildVerify;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * IWebHookService that never waits. Both await methods return an already completed future holding
 * an empty Optional whatever the arguments, and shutdown does nothing.
 */
public class WebHookDummyService implements IWebHookService {
    @Override
    public CompletableFuture<Optional<GuildInvite>> awaitGuildInvite(UUID playerUuid, int timeout, TimeUnit unit) {
        // The timeout is ignored, so callers get their result at once.
        return CompletableFuture.completedFuture(Optional.empty());
    }

    @Override
    public CompletableFuture<Optional<GuildVerify>> awaitGuildVerify(String guildMemberId, long timeout, TimeUnit unit) {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    @Override
    public void shutdown() {
    }
}
