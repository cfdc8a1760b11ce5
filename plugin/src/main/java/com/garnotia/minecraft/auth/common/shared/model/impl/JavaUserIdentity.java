package com.garnotia.minecraft.auth.common.shared.model.impl;

import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class JavaUserIdentity implements UserIdentity {
    private static final Map<UUID, JavaUserIdentity> cache = new ConcurrentHashMap<>();

    public static JavaUserIdentity of(UUID playerUuid, String playerName) {
        JavaUserIdentity cached = cache.get(playerUuid);
        if (cached != null) return cached;

        if (playerName == null || playerName.trim().isEmpty()) {
            return new JavaUserIdentity(playerUuid, playerName);
        }

        return cache.computeIfAbsent(playerUuid, ignore -> new JavaUserIdentity(playerUuid, playerName));
    }


    private final UUID playerUuid;
    private final String playerName;

    private JavaUserIdentity(UUID playerUuid, String playerName) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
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
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JavaUserIdentity that = (JavaUserIdentity) o;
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
                "playerName=" + this.playerName +
                "}";
    }
}
