/*
 * Adapts a BungeeCord ProxiedPlayer to the common IPlayer interface, turning '&' colour codes and
 * Adventure components into BungeeCord chat formats. sendBossbar and sendTitle each register an
 * undo action (hide the bar, blank the title) with the ephemeral reference manager under the
 * player's identity. They return a future that the proxy scheduler completes after the given
 * number of seconds, and completing it removes that undo action again. When the player is not yet
 * on a backend server, a title is handed to the listener to send after the connection.
 */
package com.garnotia.minecraft.auth.bungeecord.abstraction;

import com.garnotia.minecraft.auth.bungeecord.GSAuthBungeecord;
import com.garnotia.minecraft.auth.bungeecord.listener.GSAuthListener;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.configuration.SharedConfiguration;
import com.garnotia.minecraft.auth.common.ephemeral.EphemeralUserReference;
import com.garnotia.minecraft.auth.common.ephemeral.EphemeralUserReferenceManager;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.platform.bungeecord.BungeeAudiences;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.chat.ComponentSerializer;

public class BungeecordPlayer extends BungeecordSender implements IPlayer {

    private final ProxyServer server;
    private final GSAuthBungeecord plugin;
    private final EphemeralUserReferenceManager ephemeralReferenceManager;
    private final GSAuthListener listener;
    private final BungeeAudiences adventure;
    private final ProxiedPlayer player;

    public static BaseComponent[] convert(Component component) {
        // Round-trips through JSON: Adventure serialises the component with Gson, then
        // BungeeCord's parser rebuilds its own component array from that text.
        return ComponentSerializer.parse(GsonComponentSerializer.gson().serialize(component));
    }

    public static String convertToString(Component component) {
        // Produces legacy text that uses the section sign as the colour-code prefix.
        return LegacyComponentSerializer.legacy('§').serialize(component);
    }

    public BungeecordPlayer(ProxyServer server, GSAuthBungeecord plugin, EphemeralUserReferenceManager ephemeralReferenceManager, GSAuthListener listener, BungeeAudiences adventure, ProxiedPlayer player) {
        super(player);
        this.server = server;
        this.plugin = plugin;
        this.ephemeralReferenceManager = ephemeralReferenceManager;
        this.listener = listener;
        this.adventure = adventure;
        this.player = player;
    }

    public ProxiedPlayer getPlayer() {
        return player;
    }

    @Override
    public boolean hasPermission(String perm) {
        return player.hasPermission(perm);
    }

    @Override
    public void sendActionBar(String message) {
        message = ChatColor.translateAlternateColorCodes('&', message);
        player.sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(message));
    }

    @Override
    public CompletableFuture<Void> sendBossbar(String message, SharedConfiguration.BossBarStyle style, SharedConfiguration.BossBarColor color, int time) {
        // Unlike translateAlternateColorCodes in the other methods, this replaces every '&',
        // including ones not followed by a colour code character.
        message = message.replaceAll("&", "§");
        // A progress of 1.0F draws the bar full.
        BossBar bossBar = BossBar.bossBar(
                Component.text(message),
                1.0F,
                convertColor(color),
                convertStyle(style)
        );
        adventure.player(player).showBossBar(bossBar);
        // The undo action hides this exact bar instance, so other bars shown to the player are
        // left alone.
        EphemeralUserReference ref = () -> adventure.player(player).hideBossBar(bossBar);
        JavaUserIdentity identity = identity();
        ephemeralReferenceManager.add(identity, ref);
        CompletableFuture<Void> timeout = new CompletableFuture<>();
        // Runs whenever the future completes, whether through the timer below or earlier through a
        // caller holding the returned future.
        timeout.thenAccept(ignore -> ephemeralReferenceManager.remove(identity, ref));
        server.getScheduler().schedule(plugin, () -> {
            // The caller may already have completed the future, so the timer only completes it if
            // it is still pending.
            if(!timeout.isDone()){
                timeout.complete(null);
            }
        }, time, TimeUnit.SECONDS);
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
        // stay is in ticks, 20 per second, so time 3 gives 60 ticks; the fade-out lasts 20 ticks,
        // one second.
        Title title = plugin.getProxy().createTitle()
                .title(TextComponent.fromLegacyText(message))
                .subTitle(TextComponent.fromLegacyText(submessage))
                .stay(time * 20)
                .fadeOut(20);

        // getServer is null while the player has no backend connection yet, so the title is queued
        // on the listener under the player's UUID.
        if(player.getServer() != null){
            player.sendTitle(title);
        } else {
            listener.executeAfterServerConnect(player.getUniqueId(), () -> player.sendTitle(title));
        }

        // A blank title that stays for 1 tick; sending it is how the undo action clears the title.
        Title clear = plugin.getProxy().createTitle()
                .title(TextComponent.fromLegacyText(""))
                .stay(1);
        EphemeralUserReference ref = () -> player.sendTitle(clear);
        JavaUserIdentity identity = identity();
        ephemeralReferenceManager.add(identity, ref);
        CompletableFuture<Void> timeout = new CompletableFuture<>();
        timeout.thenAccept(ignore -> ephemeralReferenceManager.remove(identity, ref));
        server.getScheduler().schedule(plugin, () -> {
            if(!timeout.isDone()){
                timeout.complete(null);
            }
        }, time, TimeUnit.SECONDS);
        return timeout;
    }

    @Override
    public void executeCommands(List<String> commands) {
        // Each command runs as the proxy console, with every %player% replaced by the player's
        // name.
        commands.forEach(cmd -> server.getPluginManager().dispatchCommand(server.getConsole(), cmd.replaceAll("%player%", player.getName())));
    }

    @Override
    public JavaUserIdentity identity() {
        return JavaUserIdentity.of(player.getUniqueId(), player.getName());
    }

    @Override
    public void kick(Component reason) {
        player.disconnect(convert(reason));
    }

    @Override
    public boolean same(IPlayer other) {
        // Compares the wrapped ProxiedPlayer by reference, so two wrappers count as the same only
        // when they hold the identical proxy object.
        return other != null
                && getClass() == other.getClass()
                && getPlayer() == ((BungeecordPlayer) other).getPlayer();
    }

    private BossBar.Color convertColor(SharedConfiguration.BossBarColor color) {
        // Any colour not listed, including PURPLE, falls through to PURPLE.
        switch (color) {
            case BLUE:
                return BossBar.Color.BLUE;
            case PINK:
                return BossBar.Color.PINK;
            case GREEN:
                return BossBar.Color.GREEN;
            case RED:
                return BossBar.Color.RED;
            case WHITE:
                return BossBar.Color.WHITE;
            case YELLOW:
                return BossBar.Color.YELLOW;
            default:
                return BossBar.Color.PURPLE;
        }
    }

    private BossBar.Overlay convertStyle(SharedConfiguration.BossBarStyle style) {
        // Any style not listed falls through to the plain PROGRESS overlay.
        switch (style) {
            case SEGMENTED_6:
                return BossBar.Overlay.NOTCHED_6;
            case SEGMENTED_10:
                return BossBar.Overlay.NOTCHED_10;
            case SEGMENTED_12:
                return BossBar.Overlay.NOTCHED_12;
            case SEGMENTED_20:
                return BossBar.Overlay.NOTCHED_20;
            default:
                return BossBar.Overlay.PROGRESS;
        }
    }
}
