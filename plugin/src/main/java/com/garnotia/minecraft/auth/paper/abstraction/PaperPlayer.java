package com.garnotia.minecraft.auth.paper.abstraction;

import com.destroystokyo.paper.Title;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.configuration.MessageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.ServerConfiguration;
import com.garnotia.minecraft.auth.common.ephemeral.EphemeralUserReference;
import com.garnotia.minecraft.auth.common.ephemeral.EphemeralUserReferenceManager;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;
import com.garnotia.minecraft.auth.paper.GSAuthPaper;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/**
 * Wraps one Bukkit player; the same Player is held here and in the PaperSender base.
 *
 * Paper-side IPlayer wrapping one Bukkit Player. String text passed to the send methods may use
 * '&' color codes, which are translated before sending.
 */
public class PaperPlayer extends PaperSender implements IPlayer {

    private final GSAuthPaper plugin;
    private final ServerConfiguration config;
    private final EphemeralUserReferenceManager ephemeralReferenceManager;
    private final Player player;

    /**
     * Converts an Adventure component to BungeeCord chat components by round-tripping through
     * JSON, so formatting carries over between the two libraries.
     */
    public static BaseComponent[] convert(Component component) {
        return ComponentSerializer.parse(GsonComponentSerializer.gson().serialize(component));
    }

    public static String convertToString(Component component) {
        // Legacy text uses the section sign as colour prefix, as Bukkit's string APIs expect.
        return LegacyComponentSerializer.legacy('§').serialize(component);
    }

    public PaperPlayer(GSAuthPaper plugin, ServerConfiguration config, EphemeralUserReferenceManager ephemeralReferenceManager, Player player) {
        super(player);
        this.plugin = plugin;
        this.config = config;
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
        // Config text uses '&' colour codes; they become section-sign codes here, as in the other
        // string senders.
        message = ChatColor.translateAlternateColorCodes('&', message);
        player.sendActionBar(message);
    }

    @Override
    public void sendActionBar(Component message) {
        player.sendActionBar(message);
    }

    @Override
    public void openBook(Book book) {
        player.openBook(book);
    }
    
    @Override
    public CompletableFuture<Void> sendBossbar(String message, MessageConfiguration.BossBarStyle style,
            MessageConfiguration.BossBarColor color, int time) {
        message = ChatColor.translateAlternateColorCodes('&', message);
        BossBar bossBar = plugin.getServer().createBossBar(message, BarColor.valueOf(color.name()), BarStyle.valueOf(style.name()));
        bossBar.addPlayer(player);
        
        // Running this reference takes the bar away from the player; it stays registered under the
        // player's identity until the returned future completes.
        // this is to make sure the boss bar is removed in cases where the player disconnects or the other end moves on
        // without the boss being properly removed, and we can't remove it anymore
        EphemeralUserReference ref = () -> { bossBar.removePlayer(player); };
        JavaUserIdentity identity = identity();
        ephemeralReferenceManager.add(identity, ref);
        
        CompletableFuture<Void> timeout = new CompletableFuture<>();
        timeout.thenAccept(ignore -> ephemeralReferenceManager.remove(identity, ref));
        // Delay is in ticks, 20 per second, so time 5 gives 100 ticks. If the caller completed the
        // future first, the task does nothing.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if(!timeout.isDone())
                timeout.complete(null);
        }, 20 * time);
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
        // Stay is time seconds in ticks; the one-second fade-out (20 ticks) runs past the future's
        // own timer of time seconds.
        Title title = Title.builder().title(TextComponent.fromLegacyText(message))
                .subtitle(TextComponent.fromLegacyText(submessage))
                .stay(time * 20)
                .fadeOut(20).build();
        player.sendTitle(title);
        // An empty title shown for one tick; sending it when the reference runs replaces whatever
        // title is still on screen.
        Title clear = Title.builder().title(TextComponent.fromLegacyText("")).stay(1).build();
        EphemeralUserReference ref = () -> { player.sendTitle(clear); };
        JavaUserIdentity identity = identity();
        ephemeralReferenceManager.add(identity, ref);

        CompletableFuture<Void> timeout = new CompletableFuture<>();
        timeout.thenAccept(ignore -> ephemeralReferenceManager.remove(identity, ref));
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!timeout.isDone())
                timeout.complete(null);
        }, 20 * time);
        return timeout;
    }
    
    @Override
    public void executeCommands(List<String> commands) {
        // Each command runs as the console, with placeholders filled and every %player% replaced by
        // this player's name.
        commands.forEach(cmd -> plugin.getServer()
                .dispatchCommand(plugin.getServer().getConsoleSender(), plugin.getPlaceholderService().parse(cmd, this).replaceAll("%player%", this.player.getName())));
    }

    @Override
    public JavaUserIdentity identity() {
        // Built on every call from the Player's current UUID and name.
        // The address is only included when IP-based punishments are enabled.
        String hostAddress = config.isIpBasedPunishments() ? player.getAddress().getAddress().getHostAddress() : null;
        return JavaUserIdentity.of(player.getUniqueId(), player.getName(), hostAddress);
    }
    
    @Override
    public void kick(Component reason) {
        // The kick goes through plugin.sync rather than being called directly. The reason is sent
        // as section-sign legacy text.
        plugin.sync(() -> { player.kickPlayer(LegacyComponentSerializer.legacy('§').serialize(reason)); });
    }

    @Override
    public Locale getLocale() {
        return player.locale();
    }

    @Override
    public Optional<String> getServerName() {
        // A Paper server knows no name for itself; it is the only server its players are on.
        return Optional.empty();
    }

    @Override
    public boolean same(IPlayer other) {
        // Equal only when both wrap the very same Player object; the class check makes the cast
        // safe.
        return other != null &&
                getClass() == other.getClass() && getPlayer() == ((PaperPlayer) other).getPlayer();
    }
}
