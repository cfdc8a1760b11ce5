/*
 * Implements the onboarding contract as a no-op: add, remove, showBook and reload do nothing, and
 * isEnabled, inRoom and inWorld always return false. Callers therefore see onboarding as disabled,
 * with no player ever inside it.
 */
package com.garnotia.minecraft.auth.common.onboarding;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;

import org.checkerframework.checker.nullness.qual.NonNull;

public class BaseOnboardingService implements IOnboardingService
{

  @Override
  public void add(final @NonNull IPlayer player)
  {

  }

  @Override
  public void remove(final @NonNull IPlayer player)
  {

  }

  @Override
  public void showBook(final @NonNull IPlayer player)
  {

  }

  @Override
  public boolean inRoom(final @NonNull IPlayer player)
  {
    return false;
  }

  @Override
  public boolean inWorld(final @NonNull IPlayer player)
  {
    return false;
  }

  @Override
  public boolean isEnabled()
  {
    return false;
  }

  @Override
  public void reload()
  {

  }

}
