/*
 * Read-only view of a player's UUID, name and optional host address that the Examination library
 * can describe through properties taken from the accessor methods.
 */
package com.garnotia.minecraft.auth.common.shared.model.api;

import java.util.UUID;
import java.util.stream.Stream;

import net.kyori.examination.Examinable;
import net.kyori.examination.ExaminableProperty;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface UserIdentity extends Examinable {
    UUID playerUuid();
    String playerName();
    /**
     * Null unless IP-based punishments are enabled and the address is known.
     */
    String playerHostAddress();

    @Override
    default @NonNull Stream<? extends ExaminableProperty> examinableProperties() {
        // Values are read on each call, so a null host address is passed through as is.
        return Stream.of(
                ExaminableProperty.of("playeruuid", playerUuid()),
                ExaminableProperty.of("playername", playerName()),
                ExaminableProperty.of("playerhostaddress", playerHostAddress()));
    }
}
