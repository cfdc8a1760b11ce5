/*
 * Wraps one connected Velocity player as the common IPlayer, and sends chat, action bars, titles,
 * boss bars and books straight to it, parsing string input as MiniMessage. Boss bars and titles
 * are timed. Each one registers an undo action with the shared ephemeral reference manager under
 * the player's identity. Each also returns a future that a proxy scheduler task completes after
 * the given number of seconds, and that completion removes the registration. A title for a player
 * not yet on a backend server is handed to the listener to show after connect. Console commands
 * run with placeholders and %player% filled in.
 */
package com.garnotia.minecraft.auth.velocity.abstraction;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.configuration.MessageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.ProxyConfiguration;
import com.garnotia.minecraft.auth.common.ephemeral.EphemeralUserReference;
import com.garnotia.minecraft.auth.common.ephemeral.EphemeralUserReferenceManager;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;
import com.garnotia.minecraft.auth.velocity.GSAuthVelocity;
import com.garnotia.minecraft.auth.velocity.listener.GSAuthListener;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

/**
 * Adapts a Velocity Player to the common IPlayer; the Velocity player is itself the Adventure
 * audience all visible output goes to.
 */
public class VelocityPlayer extends VelocitySender implements IPlayer {
    private final ProxyServer server;
    private final GSAuthVelocity plugin;
    private final ProxyConfiguration config;
    private final EphemeralUserReferenceManager ephemeralReferenceManager;
    private final GSAuthListener listener;
    /**
     * The Velocity player object. same compares wrappers by this reference, and
     * VelocityEventFactory unwraps it through getPlayer.
     */
    private final Player player;

    public VelocityPlayer(ProxyServer server, GSAuthVelocity plugin, ProxyConfiguration config, EphemeralUserReferenceManager ephemeralReferenceManager, GSAuthListener listener, Player player) {
        super(player);
        this.server = server;
        this.plugin = plugin;
        this.config = config;
        this.ephemeralReferenceManager = ephemeralReferenceManager;
        this.listener = listener;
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
        // Strings are parsed as MiniMessage, so "<red>Wait" shows as red text. The Component
        // overloads send their argument as given.
        sendActionBar(MiniMessage.miniMessage().deserialize(message));
    }

    @Override
    public void sendActionBar(Component message) {
        player.sendActionBar(message);
    }

    @Override
    public CompletableFuture<Void> sendBossbar(String message, MessageConfiguration.BossBarStyle style, MessageConfiguration.BossBarColor color, int time) {
        // Progress 1f draws the bar full, and nothing here changes it afterwards. Colour and style
        // come from the config enums through their Adventure getters.
        var bossBar = BossBar.bossBar(MiniMessage.miniMessage().deserialize(message), 1f, color.getAdventureColor(), style.getAdventureOverlay());
        player.showBossBar(bossBar);

        // Registered under the player's identity so the manager can hide the bar for this player.
        EphemeralUserReference ref = () -> player.hideBossBar(bossBar);
        // The identity is taken once, so the add here and the later remove use the same key with
        // the same ref object.
        var identity = identity();
        ephemeralReferenceManager.add(identity, ref);

        CompletableFuture<Void> timeout = new CompletableFuture<>();
        // Whenever the future completes, whether from the task below or earlier from a caller, the
        // reference is removed from the manager.
        timeout.thenAccept(ignore -> ephemeralReferenceManager.remove(identity, ref));

        server.getScheduler().buildTask(plugin, () -> {
            // If the future has already been completed, the task leaves it as it is.
            if (!timeout.isDone()) timeout.complete(null);
        }).delay(time, TimeUnit.SECONDS).schedule();

        return timeout;
    }

    @Override
    public void sendMessage(String message) {
        sendMessage(MiniMessage.miniMessage().deserialize(message));
    }

    @Override
    public void sendMessage(Component message) {
        player.sendMessage(message);
    }

    @Override
    public CompletableFuture<Void> sendTitle(String message, String submessage, int time) {
        // The title fades in for 1 s, stays for time seconds and fades out for 1 s. With time 5 it
        // is on screen about 7 s, while the returned future completes 5 s after this call.
        var times = Title.Times.times(Duration.ofSeconds(1), Duration.ofSeconds(time), Duration.ofSeconds(1));
        var title = Title.title(MiniMessage.miniMessage().deserialize(message), MiniMessage.miniMessage().deserialize(submessage), times);

        // With no backend server yet, the title is queued until the player connects to one.
        if (player.getCurrentServer().isPresent()) {
            player.showTitle(title);
        } else {
            listener.executeAfterServerConnect(player.getUniqueId(), () -> player.showTitle(title));
        }

        // clearTitle is registered right away, even when the title is still queued for a later
        // server connect.
        EphemeralUserReference ref = player::clearTitle;
        var identity = identity();
        ephemeralReferenceManager.add(identity, ref);

        CompletableFuture<Void> timeout = new CompletableFuture<>();
        timeout.thenAccept(ignore -> ephemeralReferenceManager.remove(identity, ref));

        server.getScheduler().buildTask(plugin, () -> {
            if (!timeout.isDone()) timeout.complete(null);
        }).delay(time, TimeUnit.SECONDS).schedule();

        return timeout;
    }

    @Override
    public void openBook(Book book) {
        player.openBook(book);
    }

    @Override
    public void executeCommands(List<String> commands) {
        commands.forEach(cmd -> {
            // Placeholders are resolved before %player% is substituted, and every command runs as
            // the console.
            cmd = plugin.getPlaceholderService().parse(cmd, this);
            // executeAsync starts each command in list order, and this method returns without
            // waiting for any of them to finish.
            server.getCommandManager().executeAsync(server.getConsoleCommandSource(), cmd.replace("%player%", player.getUsername()));
        });
    }

    @Override
    public JavaUserIdentity identity() {
        // The address is only included when IP-based punishments are enabled.
        String hostAddress = config.isIpBasedPunishments() ? Optional.ofNullable(player.getRemoteAddress().getAddress()).map(InetAddress::getHostAddress).orElse(null) : null;
        return JavaUserIdentity.of(player.getUniqueId(), player.getUsername(), hostAddress);
    }

    @Override
    public void kick(Component reason) {
        player.disconnect(reason);
    }

    @Override
    public boolean same(IPlayer other) {
        // Equality is by the wrapped Player reference, so two separate wrappers of the same
        // connection count as the same player. A null or a non-Velocity IPlayer gives false.
        return other != null && getClass() == other.getClass() && getPlayer() == ((VelocityPlayer) other).getPlayer();
    }

    @Override
    public Locale getLocale() {
        return player.getEffectiveLocale();
    }

    @Override
    public Optional<String> getServerName() {
        // Empty while the player is not connected to any backend server, the same case sendTitle
        // queues for.
        return player.getCurrentServer().map(ServerConnection::getServerInfo).map(ServerInfo::getName);
    }
}
