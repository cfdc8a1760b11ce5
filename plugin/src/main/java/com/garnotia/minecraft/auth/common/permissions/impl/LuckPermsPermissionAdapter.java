/*
 * Implements the permission adapter on the LuckPerms API. Applying a bypass strips a player's
 * context-free group memberships, records their names in originalGroups and gives the player only
 * the groups their permissions mark as required; removing the bypass reverses this from the
 * record. The record is loaded from a YAML cache file at construction and rewritten asynchronously
 * after each change. A configured blocking group can also be added to or removed from a user. All
 * user edits go through modifyUser.
 */
package com.garnotia.minecraft.auth.common.permissions.impl;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.configuration.SharedConfiguration;
import com.garnotia.minecraft.auth.common.permissions.IPermissionAdapter;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeEqualityPredicate;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.util.Tristate;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurateException;
import org.spongepowered.configurate.loader.HeaderMode;
import org.spongepowered.configurate.serialize.SerializationException;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

public class LuckPermsPermissionAdapter implements IPermissionAdapter
{

  /**
   * Runs cache-file writes one at a time, in submission order, off the calling thread.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final File file;

  private final SharedConfiguration config;
  private final ILogger logger;

  // permission api
  private LuckPerms lp;
  /**
   * Stays null when the configured name is empty or no such group exists, which turns the
   * blocking-group methods into no-ops.
   */
  private Group notAuthedGroup;

  // saved data
  private YamlConfigurationLoader loader;
  private CommentedConfigurationNode root;
  /**
   * Maps a player UUID to the group names removed when the bypass was applied; the presence of an
   * entry is what marks a player as bypassed.
   */
  private final Map<UUID, List<String>> originalGroups = new HashMap<>();

  // util
  private final Object modifyLock = new Object();

  public LuckPermsPermissionAdapter(final File cacheFile, final SharedConfiguration config, final ILogger logger)
  {
    this.file = cacheFile;
    this.config = config;
    this.logger = logger;

    this.initLP();
    this.initCache();
  }

  @Override
  public String getPluginName()
  {
    return "LuckPerms";
  }

  @Override
  public void addRequiredBypassPerms(final UserIdentity identity)
  {
    // The check and the group swap run under one lock on originalGroups. Two calls therefore
    // cannot both see no entry, and the saved originals are never overwritten with required
    // groups.
    this.modifyUser(identity.playerUuid(), user ->
    {
      synchronized (this.originalGroups)
      {
        if (this.hasRequiredBypassPermsSet(identity))
        {
          return;
        }

        final List<String> groups = this.findRequiredGroupPerms(user);

        // Names with no loaded group are dropped. If none are left, the user keeps all their
        // groups and no entry is saved.
        final List<Group> lpgroups = groups.stream()
          .map(this.lp.getGroupManager()::getGroup)
          .filter(Objects::nonNull)
          .collect(Collectors.toList());
        if (lpgroups.isEmpty())
        {
          return;
        }

        this.logger.debug("Removing all groups from " + identity.playerName() + " and adding the required groups: " + lpgroups.stream().map(Group::getName).collect(Collectors.joining(", ")));

        // This must run before the required groups are added, so that they are not recorded as
        // originals. Example: a user in default and member with garnotia.required.vip true gets
        // [default, member] saved and is left with vip.
        this.removeGroups(user);

        for (final Group lpgroup : lpgroups)
        {
          user.data().add(InheritanceNode.builder(lpgroup).build());
        }
      }
    });
  }

  @Override
  public void removeRequiredBypassPerms(final UserIdentity identity)
  {
    this.modifyUser(identity.playerUuid(), user ->
    {
      synchronized (this.originalGroups)
      {
        if (!this.hasRequiredBypassPermsSet(identity))
        {
          return;
        }

        // Captured and removed before restoreGroups runs, so only the groups present while
        // bypassed go and a saved group that was also a required one comes back. The blocking
        // group is left out.
        final List<InheritanceNode> groups = user.getNodes(NodeType.INHERITANCE)
          .stream()
          .filter(e -> !e.getGroupName().equalsIgnoreCase(this.config.getNotAuthenticatedBlockingGroup()))
          .filter(e -> e.getContexts().isEmpty()) // ignore weird perms
          .collect(Collectors.toList());

        this.logger.debug("Restoring all groups of " + identity.playerName() + " and removing the required groups: " + groups.stream().map(InheritanceNode::getGroupName).collect(Collectors.joining(", ")));

        for (final Node group : groups)
        {
          user.data().remove(group);
        }

        this.restoreGroups(user);
      }
    });
  }

  @Override
  public boolean hasRequiredBypassPermsSet(final UserIdentity identity)
  {
    synchronized (this.originalGroups)
    {
      return this.originalGroups.containsKey(identity.playerUuid());
    }
  }

  @Override
  public List<String> findRequiredGroupPerms(final UserIdentity identity)
  {
    // getUser returns only a user LuckPerms already has loaded; otherwise it returns null, which
    // yields an empty list.
    final User user = this.lp.getUserManager().getUser(identity.playerUuid());
    return this.findRequiredGroupPerms(user);
  }

  /**
   * A null user yields an empty list. A group is required when the user's resolved permissions
   * grant garnotia.required.<group> as true; for example, garnotia.required.vip selects group
   * vip.
   */
  private List<String> findRequiredGroupPerms(User user)
  {
    if (user == null)
    {
      return Collections.emptyList();
    }
    // Blocks until every group is loaded, so that getLoadedGroups also covers groups not yet in
    // memory.
    this.lp.getGroupManager().loadAllGroups().join();

    final List<String> groups = new ArrayList<>(this.lp.getGroupManager().getLoadedGroups().size());

    for (final Group g : this.lp.getGroupManager().getLoadedGroups())
    {
      final String reqperm = "garnotia.required." + g.getName();
      // A permission set to false and one not set at all both count as not required.
      if (user.getCachedData().getPermissionData().getPermissionMap().getOrDefault(reqperm, false))
      {
        groups.add(g.getName());
      }
    }
    return groups;
  }

  @Override
  public void addNotAuthedBlockedPerms(final UserIdentity identity)
  {
    if (this.notAuthedGroup == null)
    {
      return;
    }
    this.modifyUser(identity.playerUuid(), user ->
    {
      final Node groupNode = InheritanceNode.builder(this.notAuthedGroup.getName()).build();
      // Adds the node only when an exact true node is absent, so repeated calls leave a single
      // node.
      final boolean ingroup = user.data().contains(groupNode, NodeEqualityPredicate.EXACT) == Tristate.TRUE;

      if (!ingroup)
      {
        this.logger.debug("Adding the not-authed group to " + identity.playerName());
        user.data().add(groupNode);
      }
    });
  }

  @Override
  public void removeNotAuthedBlockedPerms(final UserIdentity identity)
  {
    if (this.notAuthedGroup == null)
    {
      return;
    }
    this.modifyUser(identity.playerUuid(), user ->
    {
      final Node groupNode = InheritanceNode.builder(this.notAuthedGroup.getName()).build();
      // Checks for a node of either value, unlike the add path, which checks only for true.
      final boolean groupset = user.data().contains(groupNode, NodeEqualityPredicate.EXACT) != Tristate.UNDEFINED;

      if (groupset)
      {
        this.logger.debug("Removing the not-authed group from " + identity.playerName());
        user.data().remove(groupNode);
      }
    });
  }

  @Override
  public boolean hasNotAuthedGroupPermission(final String permission)
  {
    // Returns false when the blocking group was not resolved; an unset permission counts as not
    // granted.
    return this.notAuthedGroup != null && this.notAuthedGroup.getCachedData().getPermissionData().getPermissionMap().getOrDefault(permission, false);
  }

  // -------------------------------------------------------------------------------------------------------------------------------------------

  @Override
  public void shutdown()
  {
    try
    {
      this.executor.shutdown();
      // Stops accepting new saves and waits up to ten seconds for queued ones to finish writing.
      this.executor.awaitTermination(10, TimeUnit.SECONDS);
    }
    catch (final Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * modifyLock allows one modification at a time across all users. join blocks the caller until
   * LuckPerms has loaded the user, applied the action and saved it.
   */
  private void modifyUser(final UUID uuid, final Consumer<User> action)
  {
    synchronized (this.modifyLock)
    {
      this.lp.getUserManager().modifyUser(uuid, action).join();
    }
  }

  /**
   * This is only called while originalGroups is locked, because it writes the map without locking.
   * The blocking group is kept out of both the removal and the record, so it survives the swap.
   */
  private void removeGroups(final User user)
  {
    final List<InheritanceNode> inherits = user.getNodes(NodeType.INHERITANCE)
      .stream()
      .filter(e -> !e.getGroupName().equalsIgnoreCase(this.config.getNotAuthenticatedBlockingGroup()))
      .filter(e -> e.getContexts().isEmpty()) // ignore weird perms
      .collect(Collectors.toList());
    inherits.forEach(user.data()::remove);

    // save them
    final List<String> tosave = inherits.stream().map(InheritanceNode::getGroupName).collect(Collectors.toList());
    this.originalGroups.put(user.getUniqueId(), tosave);
    this.save();
  }

  private void restoreGroups(final User user)
  {
    // Removing the entry is what ends the bypass; if there is no entry, the user is unchanged and
    // nothing is written.
    final List<String> toSet = this.originalGroups.remove(user.getUniqueId());
    if (toSet == null)
    {
      return;
    }

    toSet.forEach(group -> user.data().add(InheritanceNode.builder(group).build()));
    this.save();
  }

  private void initLP()
  {
    // This throws if the LuckPerms API is not loaded, which fails construction and lets the
    // manager fall back.
    this.lp = LuckPermsProvider.get();
    if (!this.config.getNotAuthenticatedBlockingGroup().isEmpty())
    {
      this.notAuthedGroup = this.lp.getGroupManager().getGroup(this.config.getNotAuthenticatedBlockingGroup());
      if (this.notAuthedGroup == null)
      {
        this.logger.error("Cannot find permissions override group '" +
          this.config.getNotAuthenticatedBlockingGroup() +
          "'! Change this in config.yml or create the group in your permissions manager."
        );
      }
    }
  }

  private void initCache()
  {
    // Creates the folder and an empty file if they are absent. A failed create is only logged, and
    // loading is still attempted.
    this.file.getParentFile().mkdirs();

    try
    {
      this.file.createNewFile();
    }
    catch (final IOException e)
    {
      this.logger.error("Error while creating the user groups file: " + e.getLocalizedMessage());
    }

    // Writes three-space, block-style YAML and keeps any header comment the file already has.
    final YamlConfigurationLoader.Builder builder = YamlConfigurationLoader.builder()
      .indent(3)
      .file(this.file)
      .nodeStyle(NodeStyle.BLOCK)
      .headerMode(HeaderMode.PRESERVE);
    builder
      .defaultOptions(opts -> opts.shouldCopyDefaults(true));
    this.loader = builder.build();

    try
    {
      // An IOException here fails construction, so the manager falls back to the no-op adapter.
      this.root = this.loader.load();
      this.load();
    }
    catch (final IOException e)
    {
      throw new RuntimeException("An error occurred while loading the user groups configuration: " + e.getMessage(), e);
    }
  }

  private void load() throws SerializationException
  {
    // Each top-level key must be a UUID string holding a list of group names, such as a player's
    // UUID mapped to [default, member]. A bad key or value throws out of construction.
    this.originalGroups.clear();
    this.originalGroups.putAll(this.root.childrenMap().entrySet().stream().collect(Collectors.toMap(
      e -> UUID.fromString((String) e.getKey()),
      e ->
      {
        try
        {
          return e.getValue().getList(String.class);
        }
        catch (Exception ex)
        {
          throw new RuntimeException("Failed to load the user groups configuration file", ex);
        }
      }
    )));
  }

  private void save()
  {
    final Map<UUID, List<String>> copy;
    // lock, so we don't "deepcopy" the data as it changes
    synchronized (this.originalGroups)
    {
      // Copies each list as well, so the writer thread never sees later changes to the live map.
      copy = this.originalGroups.entrySet().stream()
        .collect(Collectors.toMap(
          Map.Entry::getKey,
          e -> new ArrayList<>(e.getValue()))
        );
    }

    // The executor has a single thread, so saves finish in order and the last one queued leaves
    // the newest state on disk.
    this.executor.execute(() -> doSave(copy));
  }

  private void doSave(final Map<UUID, List<String>> copy)
  {
    try
    {
      // Clearing the root first drops players whose entry was removed; the file is then rebuilt
      // from the snapshot.
      this.root.set(null);
      copy.forEach((k, v) ->
      {
        try
        {
          this.root.node(k.toString()).setList(String.class, v);
        }
        catch (final Exception e)
        {
          throw new RuntimeException("Failed to serialize (k, v) (" + k + ", " + v + ")", e);
        }
      });

      // A write failure is only logged; the in-memory map keeps its state.
      this.loader.save(this.root);
    }
    catch (final ConfigurateException ex)
    {
      this.logger.error("Failed to save user groups: " + ex.getLocalizedMessage());
    }
  }

}
