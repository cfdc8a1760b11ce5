/*
 * Contract for waiting on guild invite and verify events. Each await call takes a timeout with its
 * unit and returns a future holding the matching payload or an empty Optional.
 */
package com.garnotia.minecraft.auth.common.webhook;

import com.garnotia.minecraft.auth.common.shared.model.impl.webhook.GuildInvite;
import com.garnotia.minecraft.auth.common.shared.model.impl.webhook.GuildVerify;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public interface IWebHookService {
    CompletableFuture<Optional<GuildInvite>> awaitGuildInvite(UUID playerUuid, int timeout, TimeUnit unit);
    CompletableFuture<Optional<GuildVerify>> awaitGuildVerify(String guildMemberId, long timeout, TimeUnit unit);
    void shutdown();
}
