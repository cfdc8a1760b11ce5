/*
 * Adapts a Bukkit Player to the shared IPlayer interface so common authentication code can
 * message, title, kick and run commands for a player on a Paper server. Text with '&' colour codes
 * is translated before sending. Adventure components are bridged either through JSON into
 * BungeeCord chat components or into '§' legacy strings. Boss bars and titles register a cleanup
 * reference with the shared EphemeralUserReferenceManager under the player's identity. They return
 * a future that the scheduler completes after the display time, and completing it from either side
 * deregisters that reference.
 */
package com.garnotia.minecraft.auth.paper.abstraction;

import com.destroystokyo.paper.Title;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.configuration.SharedConfiguration;
import com.garnotia.minecraft.auth.common.ephemeral.EphemeralUserReference;
import com.garnotia.minecraft.auth.common.ephemeral.EphemeralUserReferenceManager;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;
import com.garnotia.minecraft.auth.paper.GSAuthPaper;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class PaperPlayer extends PaperSender
        implements IPlayer {

    private final GSAuthPaper plugin;
    /**
     * Shared registry of per-identity cleanup actions; sendBossbar and sendTitle add to it, and
     * their returned futures remove from it.
     */
    private final EphemeralUserReferenceManager ephemeralReferenceManager;
    private final Player player;

    // converts an adventure component into bungee chat components via JSON
    public static BaseComponent[] convert(Component component) {
        return ComponentSerializer.parse(GsonComponentSerializer.gson().serialize(component));
    }

    public static String convertToString(Component component) {
        // Produces a string with '§' section-sign codes, the form Bukkit's String-based APIs take;
        // kick reasons use the same serializer.
        return LegacyComponentSerializer.legacy('§').serialize(component);
    }

    public PaperPlayer(GSAuthPaper plugin, EphemeralUserReferenceManager ephemeralReferenceManager, Player player) {
        super(player);

        this.plugin = plugin;
        this.ephemeralReferenceManager = ephemeralReferenceManager;
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public boolean hasPermission(String perm) {
        return player.hasPermission(perm);
    }

    @Override
    public void sendActionBar(String message) {
        // '&' colour codes become '§' codes, so "&aWelcome" becomes "§aWelcome".
        message = ChatColor.translateAlternateColorCodes('&', message);

        player.sendActionBar(message);
    }

    @Override
    public CompletableFuture<Void> sendBossbar(String message, SharedConfiguration.BossBarStyle style, SharedConfiguration.BossBarColor color, int time) {
        message = ChatColor.translateAlternateColorCodes('&', message);
        // Enum constants are matched by name, so each BossBarColor and BossBarStyle name must
        // exist in BarColor and BarStyle, or valueOf throws IllegalArgumentException.
        BossBar bossBar = plugin.getServer().createBossBar(message, BarColor.valueOf(color.name()), BarStyle.valueOf(style.name()), new BarFlag[0]);
        bossBar.addPlayer(player);

        // this is to make sure the boss bar is removed in cases where the player disconnects or the other end moves on
        // without the boss being properly removed, and we can't remove it anymore
        final EphemeralUserReference ref = () -> bossBar.removePlayer(player);
        final JavaUserIdentity identity = identity();
        ephemeralReferenceManager.add(identity, ref);


        final CompletableFuture<Void> timeout = new CompletableFuture<>();

        // Whichever side completes the future, the scheduler below or the caller, the cleanup
        // reference is then dropped from the manager.
        timeout.thenAccept(ignore -> ephemeralReferenceManager.remove(identity, ref));

        // The delay is in ticks at 20 per second, so time = 5 gives 100 ticks; the isDone check
        // leaves a future the caller already completed untouched.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!timeout.isDone()) {
                timeout.complete(null);
            }
        }, time * 20);

        return timeout;
    }


    @Override
    public void sendMessage(String message) {
        message = ChatColor.translateAlternateColorCodes('&', message);

        player.sendMessage(message);
    }

    @Override
    public void sendMessage(Component message) {
        player.sendMessage(convert(message));
    }

    @Override
    public CompletableFuture<Void> sendTitle(String message, String submessage, int time) {
        message = ChatColor.translateAlternateColorCodes('&', message);
        submessage = ChatColor.translateAlternateColorCodes('&', submessage);

        // Stay is time converted to ticks and the fade-out lasts 20 ticks, so time = 3 holds the
        // title for 60 ticks plus a one-second fade.
        final Title title = Title.builder()
                .title(TextComponent.fromLegacyText(message))
                .subtitle(TextComponent.fromLegacyText(submessage))
                .stay(time * 20)
                .fadeOut(20)
                .build();

        player.sendTitle(title);

        // An empty title held for one tick, which the cleanup reference sends to replace whatever
        // title is still showing.
        final Title clear = Title.builder().title(TextComponent.fromLegacyText("")).stay(1).build();

        final EphemeralUserReference ref = () -> player.sendTitle(clear);

        final JavaUserIdentity identity = identity();
        ephemeralReferenceManager.add(identity, ref);


        final CompletableFuture<Void> timeout = new CompletableFuture<>();

        timeout.thenAccept(ignore -> ephemeralReferenceManager.remove(identity, ref));

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!timeout.isDone()) {
                timeout.complete(null);
            }
        }, time * 20);

        return timeout;
    }

    @Override
    public void executeCommands(List<String> commands) {
        // Each command runs as the console, not as the player, with every "%player%" replaced by
        // the player's current name, so "kick %player%" for Steve becomes "kick Steve"; an empty
        // list dispatches nothing.
        commands.forEach(cmd -> plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), cmd.replaceAll("%player%", player.getName())));
    }

    @Override
    public JavaUserIdentity identity() {
        // Built fresh from the UUID and current name on each call; sendBossbar and sendTitle
        // capture one result, so add and remove use the same identity value.
        return JavaUserIdentity.of(player.getUniqueId(), player.getName());
    }

    @Override
    public void kick(Component reason) {
        // The kick is handed to plugin.sync rather than run directly, with the reason flattened to
        // a '§' legacy string.
        plugin.sync(() -> {
            player.kickPlayer(LegacyComponentSerializer.legacy('§').serialize(reason));
        });
    }

    @Override
    public boolean same(IPlayer other) {
        // True only for another PaperPlayer of exactly this class wrapping the same Player object;
        // the comparison is by reference, not by UUID, so wrappers around distinct Player
        // instances for one account differ.
        return other != null && this.getClass() == other.getClass() && getPlayer() == ((PaperPlayer) other).getPlayer();
    }
}
