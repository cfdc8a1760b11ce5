package com.garnotia.minecraft.auth.common.integration;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Hooks that mirror moderation actions into another plugin. Every hook defaults to doing nothing,
 * so an implementation overrides only the ones it supports.
 */
public interface Integration {
    /**
     * Natural name of the plugin to which the integration applies to.
     *
     * @return natural plugin name
     */
    String getPluginName();

    default void shutdown() {
    }

    default void kick(UUID uuid, String playerName, UUID kicker, String kickerName, String reason, Date kickDate) {
    }

    /**
     * The kick as KickManager reports it; the server id is dropped and the 6-argument hook runs.
     */
    default void kick(UUID uuid, String playerName, UUID kicker, String kickerName, String reason, Date kickDate, @Nullable String uniqueServerId) {
        kick(uuid, playerName, kicker, kickerName, reason, kickDate);
    }

    /**
     * endDate may be null here and in mute and warn, so implementations must handle that case.
     */
    default void ban(UUID uuid, String playerName, UUID banner, String bannerName, String reason, Date banDate, @Nullable Date endDate) {
    }

    default void unban(UUID uuid, String playerName, UUID unbanner, String unbannerName, Date unbanDate) {
    }

    default void mute(UUID uuid, String playerName, UUID muter, String muterName, String reason, Date muteDate, @Nullable Date endDate) {
    }

    default void unmute(UUID uuid, String playerName, UUID unmuter, String unmuterName, Date unmuteDate) {
    }

    default void warn(UUID uuid, String playerName, UUID warner, String warnerName, String reason, Date warnDate, @Nullable Date endDate) {
    }

    /**
     * Imports the plugin's records and completes with their number. By default this completes at
     * once with 0, importing nothing.
     */
    default CompletableFuture<Integer> importData() {
        return CompletableFuture.completedFuture(0);
    }
}
