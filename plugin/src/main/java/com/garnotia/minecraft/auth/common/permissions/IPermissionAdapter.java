package com.garnotia.minecraft.auth.common.permissions;

import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.List;

public interface IPermissionAdapter
{

  String getPluginName();

  /**
   * Paired with removeRequiredBypassPerms; hasRequiredBypassPermsSet reports whether this step
   * left saved data for the player.
   */
  void addRequiredBypassPerms(UserIdentity player);

  void removeRequiredBypassPerms(UserIdentity player);

  /**
   * Check if any data was stored for the player regarding a previous group change.
   *
   * @param player the player to check
   * @return true if the data is present
   */
  boolean hasRequiredBypassPermsSet(UserIdentity player);

  /**
   * Find and return a list of permission groups, which are required by the player.
   *
   * @param player the player
   * @return the list of permission required groups
   */
  List<String> findRequiredGroupPerms(UserIdentity player);

  /**
   * Assign the configured not-authenticated blocking group to the player.
   *
   * @param player the player
   */
  void addNotAuthedBlockedPerms(UserIdentity player);

  /**
   * Undoes addNotAuthedBlockedPerms.
   */
  void removeNotAuthedBlockedPerms(UserIdentity player);

  /**
   * Whether the not-authenticated blocking group grants the permission.
   *
   * @param permission the permission node
   * @return true if the group exists and grants it
   */
  boolean hasNotAuthedGroupPermission(String permission);

  /**
   * Called from PermissionAdapterManager.shutdown.
   */
  void shutdown();

}
