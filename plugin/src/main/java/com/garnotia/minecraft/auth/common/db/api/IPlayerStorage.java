package com.garnotia.minecraft.auth.common.db.api;

import com.garnotia.minecraft.auth.common.db.model.PlayerEntry;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Asynchronous player store. PlayerCache wraps another implementation and caches every read except
 * getOrCreate, which always reaches the wrapped store.
 */
public interface IPlayerStorage {

    CompletableFuture<Void> add(PlayerEntry player);

    CompletableFuture<Void> update(PlayerEntry player);

    CompletableFuture<Optional<PlayerEntry>> get(UserIdentity identity);

    CompletableFuture<Boolean> exists(UserIdentity identity);

    CompletableFuture<PlayerEntry> getOrCreate(UserIdentity identity);

    CompletableFuture<Set<PlayerEntry>> getUUIDForGuildMemberId(String guildMemberId);

    CompletableFuture<Set<String>> getAllPlayerNames();

    /**
     * Every player linked to the guild member id, the checked player included. Empty for null.
     */
    CompletableFuture<Set<PlayerEntry>> getAltsForGuildMemberId(String guildMemberId);

    /**
     * Every player last seen at the host address, the checked player included. Empty for null.
     */
    CompletableFuture<Set<PlayerEntry>> getAltsForHostAddress(String hostAddress);

    CompletableFuture<Optional<UUID>> getUUIDForPlayerName(String playerName);

    void shutdown();

}
