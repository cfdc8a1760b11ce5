/*
 * Declares the callbacks through which moderation actions (kick, ban, unban, mute, unmute, warn)
 * are passed to another plugin. Apart from getPluginName, every method has an empty default body,
 * so an implementation overrides only the actions it supports and silently ignores the rest.
 */
package com.garnotia.minecraft.auth.common.integration;

import java.util.Date;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;

public interface Integration {
    /**
     * Name used in IntegrationManager's load and error log messages.
     */
    String getPluginName();

    /**
     * Called from IntegrationManager.shutdown; the default has nothing to release.
     */
    default void shutdown() { }

    default void kick(
            final UUID uuid,
            final String playerName,
            final UUID kicker,
            final String kickerName,
            final String reason,
            final Date kickDate) {
    }

    /**
     * endDate may be null; LiteBansIntegration then stores -1 as the end time.
     */
    default void ban(
            final UUID uuid,
            final String playerName,
            final UUID banner,
            final String bannerName,
            final String reason,
            final Date banDate,
            final @Nullable Date endDate) {
    }

    default void unban(
            final UUID uuid,
            final String playerName,
            final UUID unbanner,
            final String unbannerName,
            final Date unbanDate) {
    }

    default void mute(
            final UUID uuid,
            final String playerName,
            final UUID muter,
            final String muterName,
            final String reason,
            final Date muteDate,
            final @Nullable Date endDate) {
    }

    default void unmute(
            final UUID uuid,
            final String playerName,
            final UUID unmuter,
            final String unmuterName,
            final Date unmuteDate) {
    }

    default void warn(
            final UUID uuid,
            final String playerName,
            final UUID warner,
            final String warnerName,
            final String reason,
            final Date warnDate,
            final @Nullable Date endDate) {
    }
}
