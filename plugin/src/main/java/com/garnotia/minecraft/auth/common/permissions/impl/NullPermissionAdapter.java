/*
 * Fallback permission adapter that changes nothing. Its mutating methods do nothing,
 * hasRequiredBypassPermsSet and hasNotAuthedGroupPermission return false, findRequiredGroupPerms
 * returns an empty list, and getPluginName reports "none". PermissionAdapterManager builds it when
 * no other adapter constructs, so callers can use the adapter without null checks.
 */
package com.garnotia.minecraft.auth.common.permissions.impl;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.configuration.SharedConfiguration;
import com.garnotia.minecraft.auth.common.permissions.IPermissionAdapter;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class NullPermissionAdapter implements IPermissionAdapter
{

  /**
   * Takes the same three arguments as the other adapters, so the manager can construct it the same
   * way, but keeps none of them.
   */
  public NullPermissionAdapter(final File cacheFile, final SharedConfiguration config, final ILogger ilogger)
  {
  }

  @Override
  public String getPluginName()
  {
    return "none";
  }

  @Override
  public void addRequiredBypassPerms(final UserIdentity player)
  {
  }

  @Override
  public void removeRequiredBypassPerms(final UserIdentity player)
  {
  }

  @Override
  public boolean hasRequiredBypassPermsSet(final UserIdentity player)
  {
    return false;
  }

  @Override
  public List<String> findRequiredGroupPerms(final UserIdentity player)
  {
    return Collections.emptyList();
  }

  @Override
  public void addNotAuthedBlockedPerms(final UserIdentity player)
  {
  }

  @Override
  public void removeNotAuthedBlockedPerms(final UserIdentity player)
  {
  }

  @Override
  public boolean hasNotAuthedGroupPermission(final String permission)
  {
    return false;
  }

  @Override
  public void shutdown()
  {
  }

}
