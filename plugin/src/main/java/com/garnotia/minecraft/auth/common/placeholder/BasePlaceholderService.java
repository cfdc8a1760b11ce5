/*
 * Placeholder service that replaces nothing: parse returns the given string unchanged, whatever
 * the player.
 */
package com.garnotia.minecraft.auth.common.placeholder;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;

import org.checkerframework.checker.nullness.qual.NonNull;

public class BasePlaceholderService implements PlaceholderService {
  @Override
  public @NonNull String parse(@NonNull final String string, @NonNull final IPlayer player) {
    return string;
  }
}
