/*
 * Wraps a BungeeCord ProxiedPlayer as the shared IPlayer. Chat, action bars, boss bars, titles and
 * books go through Adventure's BungeeAudiences, and permission, locale and server queries go to
 * the wrapped player. Boss bars and titles register a clean-up reference with the ephemeral
 * manager under the player's identity. They return a future that the proxy scheduler completes
 * after the given seconds, and completing it removes that reference. A title for a player who is
 * not yet on a backend server is deferred through the listener.
 */
package com.garnotia.minecraft.auth.bungeecord.abstraction;

import com.garnotia.minecraft.auth.bungeecord.GSAuthBungeecord;
import com.garnotia.minecraft.auth.bungeecord.listener.GSAuthListener;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.configuration.MessageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.ProxyConfiguration;
import com.garnotia.minecraft.auth.common.ephemeral.EphemeralUserReference;
import com.garnotia.minecraft.auth.common.ephemeral.EphemeralUserReferenceManager;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.platform.bungeecord.BungeeAudiences;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

/**
 * Represents a player in the proxy context. Extends {@link BungeecordSender}, as {@link ProxiedPlayer} extends {@link CommandSender}
 */
public class BungeecordPlayer extends BungeecordSender implements IPlayer {

    private final ProxyServer server;
    private final GSAuthBungeecord plugin;
    private final ProxyConfiguration config;
    private final EphemeralUserReferenceManager ephemeralReferenceManager;
    /**
     * Used only to defer a title until the player has reached a backend server.
     */
    private final GSAuthListener listener;
    private final BungeeAudiences adventure;
    /**
     * The same instance is handed to the superclass; getPlayer and same() depend on this exact
     * reference.
     */
    private final ProxiedPlayer player;

    public BungeecordPlayer(ProxyServer server, GSAuthBungeecord plugin, ProxyConfiguration config, EphemeralUserReferenceManager ephemeralReferenceManager, GSAuthListener listener, BungeeAudiences adventure, ProxiedPlayer player) {
        super(player);
        this.server = server;
        this.plugin = plugin;
        this.config = config;
        this.ephemeralReferenceManager = ephemeralReferenceManager;
        this.listener = listener;
        this.adventure = adventure;
        this.player = player;
    }

    public ProxiedPlayer getPlayer() {
        return player;
    }

    @Override
    public boolean hasPermission(final String perm) {
        return player.hasPermission(perm);
    }

    @Override
    public void sendActionBar(final String message) {
        // String overloads parse the text as MiniMessage markup, so tags in it become formatting,
        // then delegate to the Component overload.
        sendActionBar(MiniMessage.miniMessage().deserialize(message));
    }

    @Override
    public void sendActionBar(final Component message) {
        adventure.player(player).sendActionBar(message);
    }

    @Override
    public CompletableFuture<Void> sendBossbar(final String message, final MessageConfiguration.BossBarStyle style, final MessageConfiguration.BossBarColor color, final int time) {
        // Progress 1f shows a full bar for the whole duration; nothing here lowers it over time.
        final BossBar bossBar = BossBar.bossBar(MiniMessage.miniMessage().deserialize(message), 1f, color.getAdventureColor(), style.getAdventureOverlay());

        adventure.player(player).showBossBar(bossBar);

        // The reference only records how to hide this exact bar instance; it is not run here.
        final EphemeralUserReference ref = () -> adventure.player(player).hideBossBar(bossBar);

        // The identity is built once and reused, so the add below and the later remove use the
        // same key.
        final JavaUserIdentity identity = identity();
        ephemeralReferenceManager.add(identity, ref);

        final CompletableFuture<Void> timeout = new CompletableFuture<>();

        // Runs when the future completes, either from the scheduled task or because a caller
        // completed the returned future first; in both cases the reference is removed.
        timeout.thenAccept(ignore -> {
            ephemeralReferenceManager.remove(identity, ref);
        });

        server.getScheduler().schedule(plugin, () -> {
            // If a caller already completed the future, this skips completion. For example, with
            // time = 3 and the caller completing at 1 s, removal happens at 1 s and the task at 3
            // s does nothing.
            if (!timeout.isDone()) {
                timeout.complete(null);
            }
        }, time, TimeUnit.SECONDS);

        return timeout;
    }

    @Override
    public void sendMessage(final String message) {
        sendMessage(MiniMessage.miniMessage().deserialize(message));
    }

    @Override
    public void sendMessage(final Component message) {
        adventure.player(player).sendMessage(message);
    }

    @Override
    public CompletableFuture<Void> sendTitle(final String message, final String submessage, final int time) {
        // Arguments are fade-in, stay, fade-out. With time = 5 the title fades in over 1 s, stays
        // 5 s and fades out over 1 s, while the returned future completes after 5 s.
        final Title.Times times = Title.Times.times(Duration.ofSeconds(1), Duration.ofSeconds(time), Duration.ofSeconds(1));

        final Title title = Title.title(MiniMessage.miniMessage().deserialize(message), MiniMessage.miniMessage().deserialize(submessage), times);

        // getServer is null between proxy login and the first backend connection. In that window
        // the title is handed to the listener, keyed by the player's UUID, rather than shown now.
        if (player.getServer() != null) {
            adventure.player(player).showTitle(title);
        } else {
            listener.executeAfterServerConnect(player.getUniqueId(), () -> adventure.player(player).showTitle(title));
        }

        // clearTitle clears whatever title the client is showing, not only the one sent here.
        final EphemeralUserReference ref = () -> adventure.player(player).clearTitle();

        final JavaUserIdentity identity = identity();
        ephemeralReferenceManager.add(identity, ref);

        final CompletableFuture<Void> timeout = new CompletableFuture<>();

        timeout.thenAccept(ignore -> {
            ephemeralReferenceManager.remove(identity, ref);
        });

        server.getScheduler().schedule(plugin, () -> {
            if (!timeout.isDone()) {
                timeout.complete(null);
            }
        }, time, TimeUnit.SECONDS);

        return timeout;
    }

    @Override
    public void openBook(final Book book) {
        adventure.player(player).openBook(book);
    }

    @Override
    public void executeCommands(List<String> commands) {
        // Each command runs as the proxy console, in list order, with every %player% replaced by
        // the player's name. For example, "kick %player%" for Steve dispatches "kick Steve".
        commands.forEach(cmd -> server.getPluginManager().dispatchCommand(server.getConsole(), cmd.replaceAll("%player%", player.getName())));
    }

    @Override
    public JavaUserIdentity identity() {
        // The address is included only when IP-based punishments are on. Otherwise, or when the
        // plugin yields an empty Optional, it is null.
        final String hostAddress = config.isIpBasedPunishments() ? plugin.getHostAddress(player.getSocketAddress()).orElse(null) : null;
        return JavaUserIdentity.of(player.getUniqueId(), player.getName(), hostAddress);
    }

    @Override
    public void kick(Component reason) {
        // disconnect is given a String here, so the component is flattened to legacy text using §
        // colour codes.
        player.disconnect(LegacyComponentSerializer.legacy('§').serialize(reason));
    }

    @Override
    public boolean same(IPlayer other) {
        // Compares the wrapped ProxiedPlayer by reference, so two separately created wrappers
        // around the same connection count as the same. An argument of another class always gives
        // false.
        return other != null && this.getClass() == other.getClass() && (this.getPlayer() == ((BungeecordPlayer) other).getPlayer());
    }

    @Override
    public Locale getLocale() {
        return player.getLocale();
    }

    @Override
    public Optional<String> getServerName() {
        // Empty while the player is not connected to any backend server.
        return Optional.ofNullable(player.getServer()).map(Server::getInfo).map(ServerInfo::getName);
    }

}
