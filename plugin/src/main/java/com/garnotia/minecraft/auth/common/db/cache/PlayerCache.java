/*
 * Caches player lookups in front of another IPlayerStorage: entries by identity, entry sets by
 * guild member id, the full name set, and name-to-UUID mappings, each loaded from the base on a
 * miss. Every add, update and getOrCreate goes to the base and then calls updateCache, which
 * rewrites or drops the affected entries. Alt lookups are never cached.
 */
package com.garnotia.minecraft.auth.common.db.cache;

import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.db.model.PlayerEntry;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class PlayerCache implements IPlayerStorage {

	private final IPlayerStorage base;
	/**
	 * Empty Optionals are cached too, so an unknown player is read from base once and stays absent
	 * until updateCache stores it.
	 */
	private final AsyncLoadingCache<UserIdentity, Optional<PlayerEntry>> cacheByIdentity;
	private final AsyncLoadingCache<String, Set<PlayerEntry>> cacheByGuildMemberId;
	private final AsyncLoadingCache<Integer, Set<String>> cacheAllPlayernames;
	/**
	 * Keyed by exact name string; a miss caches the base's answer, empty or not.
	 */
	private final AsyncLoadingCache<String, Optional<UUID>> cachePlayerName2UUID;

	public PlayerCache(final IPlayerStorage base) {
		this.base = base;
		this.cacheByIdentity = Caffeine.newBuilder().buildAsync((identity, executor) -> base.get(identity));
		this.cacheByGuildMemberId = Caffeine.newBuilder().buildAsync((guildMemberId, executor) -> base.getUUIDForGuildMemberId(guildMemberId));
		// The single name-set entry expires five minutes after last access. updateCache drops it,
		// so a new or renamed player shows up on the next read.
		this.cacheAllPlayernames = Caffeine.newBuilder().expireAfterAccess(5, TimeUnit.MINUTES).buildAsync((zero, executor) -> base.getAllPlayerNames());
		this.cachePlayerName2UUID = Caffeine.newBuilder().buildAsync((playerName, executor) -> base.getUUIDForPlayerName(playerName));
	}

	@Override
	public CompletableFuture<Void> add(final PlayerEntry player) {
		// add and update both refresh the caches only after the base write succeeds.
		return base
				.add(player)
				.thenRun(() -> updateCache(player));
	}

	@Override
	public CompletableFuture<Void> update(final PlayerEntry player) {
		return base
				.update(player)
				.thenRun(() -> updateCache(player));
	}

	@Override
	public CompletableFuture<Optional<PlayerEntry>> get(final UserIdentity identity) {
		return this.cacheByIdentity.get(identity);
	}

	@Override
	public CompletableFuture<Boolean> exists(UserIdentity identity) {
		// Shares the identity cache with get, so checking and then fetching a player costs at most
		// one base read.
		return this.cacheByIdentity.get(identity).thenApply(Optional::isPresent);
	}

	@Override
	public CompletableFuture<PlayerEntry> getOrCreate(UserIdentity identity) {
		// Always calls base, since it may create the player; the returned entry then refreshes the
		// caches so later get and exists calls see it.
		return base
				.getOrCreate(identity)
				.thenApply(playerEntry -> {
					updateCache(playerEntry);
					return playerEntry;
				});
	}

	@Override
	public CompletableFuture<Set<PlayerEntry>> getUUIDForGuildMemberId(String guildMemberId) {
		return this.cacheByGuildMemberId.get(guildMemberId);
	}

	@Override
	public CompletableFuture<Set<String>> getAllPlayerNames() {
		// single fixed key, the cache holds one entry with all names
		return this.cacheAllPlayernames.get(0);

	}

	@Override
	public CompletableFuture<Set<PlayerEntry>> getAltsForGuildMemberId(String guildMemberId) {
		// Passes straight to base on every call; no cache holds alt sets.
		return base.getAltsForGuildMemberId(guildMemberId);
	}

	@Override
	public CompletableFuture<Set<PlayerEntry>> getAltsForHostAddress(String hostAddress) {
		return base.getAltsForHostAddress(hostAddress);
	}

	@Override
	public CompletableFuture<Optional<UUID>> getUUIDForPlayerName(String playerName) {
		return this.cachePlayerName2UUID.get(playerName);
	}

	@Override
	public void shutdown() {
		this.base.shutdown();
	}

	private void updateCache(PlayerEntry player) {
		// Overwrites the identity entry, so a cached empty Optional becomes present. A guild-member
		// set already cached gets the entry in place of the player's older one; one still loading
		// is dropped, since its read may predate this write.
		this.cacheByIdentity.synchronous().put(JavaUserIdentity.of(player.getPlayerUuid(), player.getPlayerName()), Optional.ofNullable(player));

		if (player.getGuildMemberId().isPresent()) {
			var set = this.cacheByGuildMemberId.synchronous().getIfPresent(player.getGuildMemberId().get());
			if (set != null) {
				synchronized (set) {
					// Matching by UUID rather than by set equality keeps a single entry per player
					// even if the new entry differs from the cached one.
					set.removeIf(cached -> cached.getPlayerUuid().equals(player.getPlayerUuid()));
					set.add(player);
				}
			} else {
				this.cacheByGuildMemberId.synchronous().invalidate(player.getGuildMemberId().get());
			}
		}

		// Stores the current name-to-UUID mapping, replacing any cached empty result for this
		// name.
		this.cachePlayerName2UUID.synchronous().put(player.getPlayerName(), Optional.of(player.getPlayerUuid()));
		this.cacheAllPlayernames.synchronous().invalidate(0);
	}

}
