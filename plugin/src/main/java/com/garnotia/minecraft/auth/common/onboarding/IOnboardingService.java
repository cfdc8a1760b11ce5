/*
 * Contract for an onboarding service that tracks players through add and remove, shows them a
 * book, reports room and world membership, and reloads.
 */
package com.garnotia.minecraft.auth.common.onboarding;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface IOnboardingService
{

  void add(final @NonNull IPlayer player);

  void remove(final @NonNull IPlayer player);

  void showBook(final @NonNull IPlayer player);

  boolean isEnabled();

  boolean inRoom(final @NonNull IPlayer player);

  boolean inWorld(final @NonNull IPlayer player);

  void reload();

}
