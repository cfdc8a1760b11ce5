package com.garnotia.minecraft.auth.paper.onboarding;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.configuration.ServerConfiguration;
import com.garnotia.minecraft.auth.common.onboarding.IOnboardingService;
import com.garnotia.minecraft.auth.paper.GSAuthPaper;
import com.garnotia.minecraft.auth.paper.hologram.Hologram;
import com.garnotia.minecraft.auth.paper.hologram.HologramInstance;
import com.garnotia.minecraft.auth.paper.onboarding.world.WorldLoader;

import io.papermc.lib.PaperLib;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Paper side of the onboarding room. It keeps the UUIDs of players placed in the room and hides
 * every other player from them while they are there.
 */
public class OnboardingService implements IOnboardingService {

  private final GSAuthPaper plugin;
  private final WorldLoader worldLoader;
  private final ServerConfiguration config;
  private final Set<UUID> onboardingUuids;
  private boolean enabled = false;

  public OnboardingService(
      @NonNull final GSAuthPaper plugin,
      @NonNull final ServerConfiguration config
  ) {
    this.plugin = plugin;
    this.worldLoader = new WorldLoader(plugin);
    this.onboardingUuids = new HashSet<>();
    this.config = config;

    // The world is loaded and built during construction whenever the room is enabled in the
    // config.
    enable();
  }

  /**
   * Enables the onboarding room if it is configured. This handles loading the world file,
   * setting game rules, and registering data with other plugins.
   */
  public void enable() {
    // When this is false the world loader is never loaded, and its world() would throw. That is
    // why the public checks below test isEnabled() first.
    enabled = config.isOnboardingRoomEnabled();

    if (!enabled) {
      return;
    }

    // The order matters. load() reads the config and sets the loaded flag. create() needs that
    // flag and builds the world. setup() places the lectern inside that world.
    this.worldLoader.load();
    this.worldLoader.create();
    this.worldLoader.setup();
  }

  /**
   * Unloads the onboarding world and forgets all players in the room.
   */
  public void disable() {
    this.worldLoader.disable();
    this.onboardingUuids.clear();
  }

  @Override
  public void reload() {
    if (!isEnabled()) {
      return;
    }

    // Clears the old holograms on the client side by destroying their entity ids before the
    // reloaded config shows new ones. Without this, players in the world would keep seeing the old
    // text.
    PacketContainer packetContainer = ProtocolLibrary.getProtocolManager()
        .createPacket(PacketType.Play.Server.ENTITY_DESTROY);
    List<HologramInstance> instances = this.worldLoader.hologramService().instances();

    List<Integer> ids = new ArrayList<>();
    for (HologramInstance instance : instances) {
      for (int id : instance.ids()) {
        ids.add(id);
      }
    }

    // The first field of the destroy packet holds the list of entity ids. It collects the ids of
    // every hologram instance at once.
    packetContainer.getModifier().write(0, new IntArrayList(ids));

    for (Player player : this.worldLoader.world().getPlayers()) {
      try {
        ProtocolLibrary.getProtocolManager().sendServerPacket(player, packetContainer);
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }
    }

    // Only the config, the lectern and the hologram service are refreshed. The world itself is not
    // recreated.
    this.worldLoader.configLoader().load();
    this.worldLoader.setup();
    // Every configured hologram is sent to every player currently in the onboarding world.
    for (Hologram hologram : this.worldLoader.configLoader().config().holograms.values()) {
      for (Player player : this.worldLoader.world().getPlayers()) {
        this.worldLoader.hologramService().show(player, hologram);
      }
    }
  }

  @Override
  public void add(@NonNull final IPlayer player) {
    if (!isEnabled()) {
      return;
    }

    // Runs on the main thread. The player may have left by then, so the lookup can return null.
    this.plugin.sync(() -> {
      UUID uuid = player.identity().playerUuid();
      Player bukkitPlayer = Bukkit.getPlayer(uuid);
      if (bukkitPlayer == null) {
        return;
      }

      bukkitPlayer.setFallDistance(0);
      // The UUID is recorded before the teleport starts, so inRoom() is already true while the
      // teleport is pending.
      this.onboardingUuids.add(uuid);
      // Configured locations can carry no world, as the defaults use null. The spawn is bound to
      // the onboarding world before teleporting.
      this.worldLoader.spawnLocation().setWorld(this.worldLoader.world());
      PaperLib.teleportAsync(bukkitPlayer, this.worldLoader.spawnLocation())
          .thenAccept(v -> this.plugin.sync(() -> {
            bukkitPlayer.setGameMode(GameMode.ADVENTURE);
            hidePlayers(player);
          }));
    });
  }

  @Override
  public void remove(@NonNull final IPlayer player) {
    this.plugin.sync(() -> {
      UUID uuid = player.identity().playerUuid();
      Player bukkitPlayer = Bukkit.getPlayer(uuid);
      if (bukkitPlayer == null) {
        return;
      }

      // Only visibility is restored here. Game mode and location stay as they are.
      this.onboardingUuids.remove(uuid);
      showPlayers(player);
    });
  }

  /**
   * Called when a new player joins the server. This hides the new player from everyone
   * who is in the onboarding room.
   *
   * @param newPlayer The new player.
   */
  public void handlePlayerJoin(@NonNull Player newPlayer) {
    for (UUID uuid : this.onboardingUuids) {
      Player player = Bukkit.getPlayer(uuid);
      // UUIDs of players who went offline are skipped, not removed.
      if (player == null) {
        continue;
      }

      player.hidePlayer(this.plugin, newPlayer);
    }
  }

  /**
   * Checks if a player is in the onboarding world or not.
   *
   * @param player The player to check.
   * @return {@code true} if the player is in the world, {@code false} otherwise.
   */
  @Override
  public boolean inWorld(@NonNull final IPlayer player) {
    if (!isEnabled()) {
      return false;
    }

    // Compared by world name.
    return this.worldLoader.world().getName()
        .equals(Bukkit.getPlayer(player.identity().playerUuid()).getWorld().getName());
  }

  /**
   * Checks if a player is in the onboarding room.
   *
   * @param player The player to check.
   * @return {@code true} if the player is in the room, {@code false} otherwise.
   */
  @Override
  public boolean inRoom(@NonNull IPlayer player) {
    if (!isEnabled()) {
      return false;
    }

    UUID uuid = player.identity().playerUuid();
    // Membership in the room, regardless of which world the player is in now.
    return this.onboardingUuids.contains(uuid);
  }

  @Override
  public void showBook(@NonNull IPlayer player) {
    if (!isEnabled()) {
      return;
    }

    this.worldLoader.openBook(player);
  }

  public @NonNull WorldLoader worldLoader() {
    return this.worldLoader;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  private void hidePlayers(@NonNull IPlayer iplayer) {
    Player player = Bukkit.getPlayer(iplayer.identity().playerUuid());
    if (player == null) {
      return;
    }

    // Every online player is hidden, including ones who join the room later.
    for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
      player.hidePlayer(this.plugin, onlinePlayer);
    }
  }

  private void showPlayers(@NonNull IPlayer iplayer) {
    Player player = Bukkit.getPlayer(iplayer.identity().playerUuid());
    if (player == null) {
      return;
    }

    for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
      player.showPlayer(this.plugin, onlinePlayer);
    }
  }
}
