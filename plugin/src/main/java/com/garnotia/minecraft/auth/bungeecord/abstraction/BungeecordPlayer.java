/*
 * Adapts a connected BungeeCord player to the common IPlayer interface, so shared auth logic can
 * message, kick and run commands for that player. Text arrives as MiniMessage strings. It is
 * parsed into Adventure components and delivered through the BungeeAudiences wrapper for this
 * player. The boss bar and the title each register an undo action with the ephemeral reference
 * manager, keyed by the player's identity. Each returns a future that the proxy scheduler
 * completes after the given number of seconds, and completing it unregisters that action.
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
import net.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer;
import net.kyori.adventure.title.Title;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

public class BungeecordPlayer extends BungeecordSender implements IPlayer {
    private final ProxyServer server;
    private final GSAuthBungeecord plugin;
    private final ProxyConfiguration config;
    private final EphemeralUserReferenceManager ephemeralReferenceManager;
    private final GSAuthListener listener;
    private final BungeeAudiences adventure;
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
    public boolean hasPermission(String perm) {
        return player.hasPermission(perm);
    }

    @Override
    public void sendActionBar(String message) {
        // MiniMessage tags are parsed here and the result goes to the component overload, so both
        // overloads deliver the same way.
        sendActionBar(MiniMessage.miniMessage().deserialize(message));
    }

    @Override
    public void sendActionBar(Component message) {
        adventure.player(player).sendActionBar(message);
    }

    @Override
    public CompletableFuture<Void> sendBossbar(String message, MessageConfiguration.BossBarStyle style, MessageConfiguration.BossBarColor color, int time) {
        // A progress of 1f draws a full bar. Nothing drains it over time; the bar goes away only
        // when its reference is released.
        var bossBar = BossBar.bossBar(MiniMessage.miniMessage().deserialize(message), 1f, color.getAdventureColor(), style.getAdventureOverlay());
        adventure.player(player).showBossBar(bossBar);

        EphemeralUserReference ref = () -> adventure.player(player).hideBossBar(bossBar);
        // The identity is computed once and captured, so removal uses exactly the key the
        // reference was added under.
        var identity = identity();
        ephemeralReferenceManager.add(identity, ref);

        CompletableFuture<Void> timeout = new CompletableFuture<>();
        // Completing the future, by the scheduler or earlier by a caller, unregisters the
        // reference; the manager runs it on removal, which hides the bar.
        timeout.thenAccept(ignore -> ephemeralReferenceManager.remove(identity, ref));

        server.getScheduler().schedule(plugin, () -> {
            // The isDone check lets a caller complete the future early, in which case this task
            // does nothing. With a time of 0 the completion is scheduled without delay.
            if (!timeout.isDone()) timeout.complete(null);
        }, time, TimeUnit.SECONDS);

        return timeout;
    }

    @Override
    public void sendMessage(String message) {
        sendMessage(MiniMessage.miniMessage().deserialize(message));
    }

    @Override
    public void sendMessage(Component message) {
        adventure.player(player).sendMessage(message);
    }

    @Override
    public CompletableFuture<Void> sendTitle(String message, String submessage, int time) {
        // Times are fade-in, stay and fade-out. For time = 3 the title fades in over 1 s, stays 3 s
        // and fades out over 1 s, while the returned future completes after 3 s.
        var times = Title.Times.times(Duration.ofSeconds(1), Duration.ofSeconds(time), Duration.ofSeconds(1));
        var title = Title.title(MiniMessage.miniMessage().deserialize(message), MiniMessage.miniMessage().deserialize(submessage), times);

        // getServer is null while the player has no backend server connection. In that case the
        // title is queued until the connect, but the timeout below still counts from now.
        if (player.getServer() != null) {
            adventure.player(player).showTitle(title);
        } else {
            listener.executeAfterServerConnect(player.getUniqueId(), () -> adventure.player(player).showTitle(title));
        }

        // Releasing this reference clears whatever title the player sees at that moment, not only
        // this one.
        EphemeralUserReference ref = () -> adventure.player(player).clearTitle();
        var identity = identity();
        ephemeralReferenceManager.add(identity, ref);

        CompletableFuture<Void> timeout = new CompletableFuture<>();
        timeout.thenAccept(ignore -> ephemeralReferenceManager.remove(identity, ref));

        server.getScheduler().schedule(plugin, () -> {
            if (!timeout.isDone()) timeout.complete(null);
        }, time, TimeUnit.SECONDS);

        return timeout;
    }

    @Override
    public void openBook(Book book) {
        adventure.player(player).openBook(book);
    }

    @Override
    public void executeCommands(List<String> commands) {
        commands.forEach(cmd -> {
            // Placeholders are resolved first, with this player as context, and then the literal
            // %player% is replaced by the player name. Each command runs as the proxy console, so
            // the player's own permissions do not limit it.
            cmd = plugin.getPlaceholderService().parse(cmd, this);
            server.getPluginManager().dispatchCommand(server.getConsole(), cmd.replace("%player%", player.getName()));
        });
    }

    @Override
    public JavaUserIdentity identity() {
        // The address is looked up only when IP-based punishments are enabled. If they are off, or
        // if getHostAddress yields empty, the identity carries a null address.
        String hostAddress = config.isIpBasedPunishments() ? plugin.getHostAddress(player.getSocketAddress()).orElse(null) : null;
        return JavaUserIdentity.of(player.getUniqueId(), player.getName(), hostAddress);
    }

    @Override
    public void kick(Component reason) {
        // The Adventure component is converted into BungeeCord's own component format, which is
        // what disconnect accepts.
        player.disconnect(BungeeComponentSerializer.get().serialize(reason));
    }

    @Override
    public boolean same(IPlayer other) {
        // This requires the exact same runtime class, so a subclass wrapper never matches. It
        // compares the wrapped ProxiedPlayer objects by reference, so two wrappers of one
        // ProxiedPlayer count as the same.
        return other != null && getClass() == other.getClass() && getPlayer() == ((BungeecordPlayer) other).getPlayer();
    }

    @Override
    public Locale getLocale() {
        return player.getLocale();
    }

    @Override
    public Optional<String> getServerName() {
        // This is empty while the player has no backend server, and otherwise holds the name from
        // that server's info.
        return Optional.ofNullable(player.getServer()).map(Server::getInfo).map(ServerInfo::getName);
    }
}
