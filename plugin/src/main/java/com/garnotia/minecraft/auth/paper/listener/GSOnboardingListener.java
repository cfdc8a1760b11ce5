/*
 * Keeps players contained in the onboarding world served by the service's world loader. On join or
 * world change, a player found in that world is teleported to its spawn and, once that teleport
 * succeeds, is shown every configured hologram. Lectern clicks by players in the world or room
 * open the service's book instead. Damage in the world is cancelled. Dying in the room, or
 * reaching block height 4–5 in the world, sends the player back to spawn. Natural mob spawns there
 * are cancelled, and quitting removes the player from the room. Bukkit players are wrapped with
 * plugin.wrapPlayer before each service query.
 */
package com.garnotia.minecraft.auth.paper.listener;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.paper.GSAuthPaper;
import com.garnotia.minecraft.auth.paper.hologram.Hologram;
import com.garnotia.minecraft.auth.paper.onboarding.OnboardingService;

import io.papermc.lib.PaperLib;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.checkerframework.checker.nullness.qual.NonNull;

public class GSOnboardingListener implements Listener {
  private final GSAuthPaper        plugin;
  private final OnboardingService  service;

  public GSOnboardingListener(@NonNull GSAuthPaper plugin, @NonNull OnboardingService service) {
    this.service = service;
    this.plugin = plugin;
  }

  @EventHandler
  public void handleEnterOnboardingWorld(@NonNull PlayerChangedWorldEvent event) {
    Player player = event.getPlayer();

    updateOnboardingPosition(player);
  }

  /**
   * MONITOR runs after every other priority has handled the join. The service is told about the
   * player before the spawn check is scheduled.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void handlePlayerJoin(@NonNull PlayerJoinEvent event) {
    service.handlePlayerJoin(event.getPlayer());
    updateOnboardingPosition(event.getPlayer());
  }

  @EventHandler
  public void handlePlayerQuit(@NonNull PlayerQuitEvent event) {
    IPlayer player = plugin.wrapPlayer(event.getPlayer());

    // Only players the service reports as in the room are removed, so a quit from anywhere else
    // leaves the service untouched.
    if (service.inRoom(player)) {
      service.remove(player);
    }
  }

  /**
   * LOWEST runs before all other priorities, so cancelling here lets later handlers that ignore
   * cancelled events skip the click. ignoreCancelled means clicks already cancelled elsewhere
   * never reach the book.
   */
  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void handleLecternOpen(@NonNull PlayerInteractEvent event) {
    IPlayer player = plugin.wrapPlayer(event.getPlayer());
    Block block = event.getClickedBlock();

    // Clicks on air carry no clicked block.
    if (block == null) {
      return;
    }

    if (block.getType() == Material.LECTERN && (service.inWorld(player) || service.inRoom(player))) {
      // We are trying to open the lectern as the player is in the ob room
      event.setCancelled(true);

      // Show them the book
      service.showBook(player);
    }
  }

  @EventHandler
  public void handlePlayerDeath(@NonNull PlayerDeathEvent event) {
    Player player = event.getEntity();

    if (service.inRoom(plugin.wrapPlayer(player))) {
      // The dead player is sent to the onboarding spawn rather than being left where the death
      // happened.
      PaperLib.teleportAsync(player, service.worldLoader().spawnLocation());
    }
  }

  @EventHandler
  public void handleEntityDamage(@NonNull EntityDamageEvent event) {
    Entity entity = event.getEntity();

    // The pattern also binds the entity as player for the checks below.
    if (!(entity instanceof Player player)) {
      //if it's not a player we can ignore it
      return;
    }

    if(service.inWorld(plugin.wrapPlayer(player))) {
      event.setCancelled(true);
    }
  }

  @EventHandler
  public void handlePlayerMoveEvent(@NonNull PlayerMoveEvent event) {
    // Location equality covers world, coordinates, yaw and pitch, so only a move with no change at
    // all is skipped; turning the head still passes.
    if (event.getFrom().equals(event.getTo())) {
      return;
    }

    Player player = event.getPlayer();
    int y = event.getTo().getBlockY();

    // Targets in blocks 4 and 5 (a destination Y of 4.7 gives block 4) trigger the return. Fall
    // distance is cleared first so the drop taken so far is not counted after the teleport.
    if (4 <= y && y <= 5) {
      if(service.inWorld(plugin.wrapPlayer(player))) {
        player.setFallDistance(0F);
        PaperLib.teleportAsync(player,service.worldLoader().spawnLocation());
      }
    }
  }

  @EventHandler
  public void handleCreatureSpawn(@NonNull CreatureSpawnEvent event) {
    // Ignore any spawns that aren't natural.
    if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.NATURAL) {
      return;
    }

    // Worlds are compared by UID, so only spawns inside the loader's onboarding world are
    // cancelled.
    if (event.getEntity().getWorld().getUID().equals(service.worldLoader().world().getUID())) {
      // Cancel natural mob spawns in our world.
      event.setCancelled(true);
    }
  }

  /**
   * The world check runs inside plugin.sync, and worlds are matched by name here rather than by
   * UID. Holograms are shown only when the asynchronous teleport completes with true; a failed
   * teleport shows none.
   */
  private void updateOnboardingPosition(@NonNull Player player) {
    plugin.sync(() -> {
      if (!player.getWorld().getName().equals(service.worldLoader().world().getName())) {
        return;
      }

      PaperLib.teleportAsync(player, service.worldLoader().spawnLocation()).thenAccept(success -> {
        if (success) {
          for (Hologram hologram : service.worldLoader().configLoader().config().holograms.values()) {
            service.worldLoader().hologramService().show(player, hologram);
          }
        }
      });
    });
  }
}
