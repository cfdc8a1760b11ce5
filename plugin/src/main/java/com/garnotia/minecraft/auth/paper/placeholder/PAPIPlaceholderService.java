/*
 * Fills PlaceholderAPI placeholders in a message for one player. When that cannot be done it hands
 * the text back unchanged: when PlaceholderAPI was not loaded at construction, when the player's
 * identity has no UUID, or when no online Bukkit player has that UUID.
 */
package com.garnotia.minecraft.auth.paper.placeholder;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.placeholder.PlaceholderService;

import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.checkerframework.checker.nullness.qual.NonNull;

public class PAPIPlaceholderService implements PlaceholderService {
    private final boolean papiIsLoaded;

    public PAPIPlaceholderService(@NonNull final JavaPlugin plugin) {
        // Checked once at construction, so if PlaceholderAPI is loaded later, this instance does
        // not notice it.
        this.papiIsLoaded = plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null;
    }

    @Override
    public @NonNull String parse(@NonNull final String string, @NonNull final IPlayer player) {
        if (!papiIsLoaded) {
            return string;
        }
        final UUID playerUuid = player.identity().playerUuid();
        if (playerUuid == null) {
            return string;
        }
        final Player bukkitPlayer = Bukkit.getPlayer(playerUuid);
        if (bukkitPlayer == null) {
            return string;
        }
        return PlaceholderAPI.setPlaceholders(bukkitPlayer, string);
    }
}
