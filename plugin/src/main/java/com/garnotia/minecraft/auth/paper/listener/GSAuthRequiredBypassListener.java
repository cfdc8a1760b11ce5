/*
 * Turns Bukkit gameplay events into calls on the shared logic that restricts players who must
 * still authenticate. Each handler wraps the acting player and passes a callback that cancels the
 * event, so the shared code decides whether to block it. Block, movement, chat, command,
 * interaction, damage and item events all follow this pattern. A separate onboarding check lets
 * one command through before the shared rules apply.
 */
package com.garnotia.minecraft.auth.paper.listener;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.configuration.LanguageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.ServerConfiguration;
import com.garnotia.minecraft.auth.common.listener.GSAuthRequiredBypassServerListener;
import com.garnotia.minecraft.auth.common.listener.IGSAuthRequiredCache;
import com.garnotia.minecraft.auth.common.onboarding.IOnboardingService;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.paper.GSAuthPaper;

import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.generator.WorldInfo;

public class GSAuthRequiredBypassListener extends GSAuthRequiredBypassServerListener implements Listener {

    private final GSAuthPaper plugin;

    public GSAuthRequiredBypassListener(GSAuthPaper plugin, ServerConfiguration config, IProfileService profileService, IGSAuthRequiredCache requiredCache, IOnboardingService onboardingService, LanguageConfiguration lang) {
        super(config, profileService, requiredCache, onboardingService, lang);
        this.plugin = plugin;
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent e) {
        // The callback is run only if the shared logic rejects the action. Otherwise the placement
        // goes ahead.
        onBlockPlace(plugin.wrapPlayer(e.getPlayer()), () -> e.setCancelled(true));
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent e) {
        onBlockBreak(plugin.wrapPlayer(e.getPlayer()), () -> e.setCancelled(true));
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        // Both ends of the move are passed as world name and block coordinates. A world name is
        // null when the location has no world. Block coordinates are floored, so a step from x
        // 10.2 to x 10.8 gives 10 on both sides.
        onMove(plugin.wrapPlayer(e.getPlayer()), () -> e.setCancelled(true),
                Optional.ofNullable(e.getFrom().getWorld())
                        .map(WorldInfo::getName)
                        .orElse(null),
                e.getFrom().getBlockX(),
                e.getFrom().getBlockY(),
                e.getFrom().getBlockZ(),

                Optional.ofNullable(e.getTo().getWorld())
                        .map(WorldInfo::getName)
                        .orElse(null),
                e.getTo().getBlockX(),
                e.getTo().getBlockY(),
                e.getTo().getBlockZ()
        );
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        onChat(plugin.wrapPlayer(e.getPlayer()), () -> e.setCancelled(true));
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent e) {
        // Only the exact message "/gsroom", in any letter case, from a player already in the
        // onboarding room skips the shared check. "/gsroom extra" or the same command from a
        // player outside the room still goes through onCommand.
        if (e.getMessage().equalsIgnoreCase("/gsroom") && onboardingService.inRoom(plugin.wrapPlayer(e.getPlayer()))) {
            return;
        }
        // The full raw message, slash included, is handed to the shared logic.
        onCommand(plugin.wrapPlayer(e.getPlayer()), e.getMessage(), () -> e.setCancelled(true));
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        onInteract(plugin.wrapPlayer(e.getPlayer()), () -> e.setCancelled(true));
    }

    @EventHandler
    public void onDamage(EntityDamageEvent e) {
        // Damage to non-player entities is ignored, so only a player taking damage is checked.
        if (!(e.getEntity() instanceof Player)) {
            return; // damaged entity is not a player
        }

        IPlayer p = plugin.wrapPlayer((Player) e.getEntity());
        onDamage(p, () -> e.setCancelled(true));
    }

    @EventHandler
    public void onEntityDamage(EntityDamageByEntityEvent e) {
        // This handler checks the attacker rather than the victim, so a restricted player hitting
        // any entity can be cancelled.
        if (!(e.getDamager() instanceof Player)) {
            return; // damager is not a player
        }

        IPlayer p = plugin.wrapPlayer((Player) e.getDamager());
        onDamage(p, () -> e.setCancelled(true));
    }

    @EventHandler
    public void onPickup(PlayerPickupItemEvent e) {
        // Pickup and drop share one check, so both are blocked or allowed together.
        onPickupOrDrop(plugin.wrapPlayer(e.getPlayer()), () -> e.setCancelled(true));
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent e) {
        onPickupOrDrop(plugin.wrapPlayer(e.getPlayer()), () -> e.setCancelled(true));
    }

}
