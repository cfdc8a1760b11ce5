/*
 * Adapts a BungeeCord ProxiedPlayer to the common IPlayer interface, translating '&' colour codes
 * and bridging Adventure components to BungeeCord chat components. Boss bars and titles are
 * temporary: each registers an undo action with the shared EphemeralUserReferenceManager under the
 * player's identity and returns a future that a proxy scheduler task completes after the given
 * number of seconds, which deregisters that action. Titles sent before the player reaches a
 * backend server are deferred through the listener.
 */
package com.garnotia.minecraft.auth.bungeecord.abstraction;

import com.garnotia.minecraft.auth.bungeecord.GSAuthBungeecord;
import com.garnotia.minecraft.auth.bungeecord.listener.GSAuthListener;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.configuration.MessageConfiguration;
import com.garnotia.minecraft.auth.common.ephemeral.EphemeralUserReference;
import com.garnotia.minecraft.auth.common.ephemeral.EphemeralUserReferenceManager;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;

import java.util.List;
import java.util.Locale;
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

	/**
	 * Serialises the Adventure component to JSON and parses that JSON with BungeeCord's
	 * serializer, so Adventure text can be passed to BungeeCord APIs that take BaseComponent
	 * arrays.
	 */
	public static BaseComponent[] convert(Component component) {
		return ComponentSerializer.parse(GsonComponentSerializer.gson().serialize(component));
	}

	/**
	 * Flattens the component to a single string using legacy '§' formatting codes.
	 */
	public static String convertToString(Component component) {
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
	public CompletableFuture<Void> sendBossbar(String message, MessageConfiguration.BossBarStyle style, MessageConfiguration.BossBarColor color, int time) {
		// Replaces every '&', not only those followed by a colour code, so "A & B" also becomes "A
		// § B".
		message = message.replaceAll("&", "§");

		var bossBar = BossBar.bossBar(Component.text(message), 1F, convertColor(color), convertStyle(style));
		adventure.player(this.player).showBossBar(bossBar);

		var ref = (EphemeralUserReference) () -> adventure.player(this.player).hideBossBar(bossBar);
		var identity = this.identity();
		ephemeralReferenceManager.add(identity, ref);

		var timeout = new CompletableFuture<Void>();
		// Whenever the future completes, either from the timer below or earlier from the caller,
		// the undo action is deregistered; completing it does not itself hide the bar.
		timeout.thenAccept(ignore -> this.ephemeralReferenceManager.remove(identity, ref));

		// The guard leaves alone a future the caller already completed; time is in seconds, so 5
		// keeps the registration for five seconds.
		this.server.getScheduler().schedule(this.plugin, () -> {
			if (!timeout.isDone()) {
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
		// Durations are in ticks at 20 per second: time 5 gives a stay of 100 ticks, followed by a
		// one-second fade-out.
		var title = this.plugin.getProxy().createTitle()
				.title(TextComponent.fromLegacyText(message))
				.subTitle(TextComponent.fromLegacyText(submessage))
				.stay(time * 20)
				.fadeOut(20);

		// A null server means the player is on the proxy with no backend connection yet, so the
		// title is queued with the listener and sent once that connection exists.
		if (player.getServer() != null) {
			player.sendTitle(title);
		} else {
			this.listener.executeAfterServerConnect(this.player.getUniqueId(), () -> player.sendTitle(title));
		}

		// An empty title shown for one tick, used as the undo action that overwrites this title if
		// the manager runs it.
		var clear = this.plugin.getProxy().createTitle()
				.title(TextComponent.fromLegacyText(""))
				.stay(1);
		var ref = (EphemeralUserReference) () -> player.sendTitle(clear);
		var identity = this.identity();
		this.ephemeralReferenceManager.add(identity, ref);

		// Same lifecycle as the boss bar: completing the future only deregisters the clear action.
		var timeout = new CompletableFuture<Void>();
		timeout.thenAccept(ignore -> this.ephemeralReferenceManager.remove(identity, ref));

		this.server.getScheduler().schedule(this.plugin, () -> {
			if (!timeout.isDone()) {
				timeout.complete(null);
			}
		}, time, TimeUnit.SECONDS);

		return timeout;
	}

	@Override
	public void executeCommands(List<String> commands) {
		// Each command runs as the proxy console, in list order, with every %player% replaced by
		// this player's name.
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
		// Compares the wrapped ProxiedPlayer by reference, so two wrappers match only when they
		// share one instance, not merely one UUID.
		return other != null && this.getClass() == other.getClass() && this.getPlayer() == ((BungeecordPlayer) other).getPlayer();
	}

	@Override
	public Locale getLocale() {
		return player.getLocale();
	}

	private BossBar.Color convertColor(MessageConfiguration.BossBarColor color) {
		// Any value not listed maps to PURPLE; a null colour throws NullPointerException at the
		// switch.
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

	private BossBar.Overlay convertStyle(MessageConfiguration.BossBarStyle style) {
		// The SEGMENTED styles map to Adventure's NOTCHED overlays of the same count; any other
		// value becomes a continuous PROGRESS bar.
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
