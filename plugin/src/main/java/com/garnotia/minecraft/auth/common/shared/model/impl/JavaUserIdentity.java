/*
 * Keeps one shared identity per player UUID in a static concurrent map, so repeated lookups return
 * the same instance. Both factory methods check the map first, and only an identity with a
 * non-blank name is ever stored. A blank or null name never changes the map. The two-argument
 * factory keeps the cached host address when the name changes. The three-argument one replaces the
 * entry whenever the name or address differs. Equality and hash code use the UUID alone.
 */
package com.garnotia.minecraft.auth.common.shared.model.impl;

import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class JavaUserIdentity implements UserIdentity {
    /**
     * Entries are only added or replaced, never removed. ConcurrentHashMap rejects null keys, so
     * playerUuid must not be null.
     */
    private static final Map<UUID, JavaUserIdentity> cache = new ConcurrentHashMap<>();

    public static JavaUserIdentity of(UUID playerUuid, String playerName) {
        JavaUserIdentity cached = cache.get(playerUuid);
        // Example: with (u, "Steve", host) cached, a name of "Steve", null or "  " returns that
        // same instance, host address included.
        if (cached != null && (playerName == null || playerName.trim().isEmpty() || playerName.equals(cached.playerName))) return cached;

        if (playerName == null || playerName.trim().isEmpty()) {
            // With no cached entry, a blank name gives a fresh, uncached identity with no host
            // address.
            return new JavaUserIdentity(playerUuid, playerName);
        }

        // A new name replaces the cached identity and keeps its host address.
        return cache.compute(playerUuid, (ignore, old) -> old != null && playerName.equals(old.playerName) ? old
                : new JavaUserIdentity(playerUuid, playerName, old == null ? null : old.playerHostAddress));
    }


    /**
     * Like of(UUID, String), but keeps the host address; a cached identity with another name or address is replaced.
     */
    public static JavaUserIdentity of(UUID playerUuid, String playerName, String playerHostAddress) {
        JavaUserIdentity cached = cache.get(playerUuid);
        // Objects.equals lets a null name or address match a null one.
        if (cached != null && Objects.equals(cached.playerName, playerName) && Objects.equals(cached.playerHostAddress, playerHostAddress)) return cached;

        JavaUserIdentity identity = new JavaUserIdentity(playerUuid, playerName, playerHostAddress);
        if (playerName != null && !playerName.trim().isEmpty()) {
            cache.put(playerUuid, identity);
        }
        return identity;
    }


    private final UUID playerUuid;
    private final String playerName;
    private final String playerHostAddress;

    private JavaUserIdentity(UUID playerUuid, String playerName) {
        this(playerUuid, playerName, null);
    }

    private JavaUserIdentity(UUID playerUuid, String playerName, String playerHostAddress) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.playerHostAddress = playerHostAddress;
    }

    @Override
    public UUID playerUuid() {
        return playerUuid;
    }

    @Override
    public String playerName() {
        return playerName;
    }

    @Override
    public String playerHostAddress() {
        return playerHostAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JavaUserIdentity that = (JavaUserIdentity) o;
        // Name and host address are ignored, so two identities with one UUID are equal even when
        // their other fields differ.
        return playerUuid.equals(that.playerUuid);
    }

    @Override
    public int hashCode() {
        return playerUuid.hashCode();
    }

    @Override
    public String toString() {
        return "JavaUserIdentity{" +
                "playerUuid=" + this.playerUuid + "," +
                "playerName=" + this.playerName + "," +
                "playerHostAddress=" + this.playerHostAddress +
                "}";
    }
}
