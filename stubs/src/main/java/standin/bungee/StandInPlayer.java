// Stand-in for a player on the BungeeCord proxy: the ProxiedPlayer, its PendingConnection and its
// unsafe packet channel; everything the player receives is printed through the proxy.
package standin.bungee;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.protocol.packet.BossBar;
import standin.luckperms.LuckPermsStandIn;

final class StandInPlayer {
	/** Protocol version the stand-in clients speak (1.21); Adventure picks its features by it. */
	static final int PROTOCOL = 767;

	final String name;
	final UUID uuid;
	final InetSocketAddress address;
	/** Boss bars on the player's screen: id -> title. */
	final Map<UUID, String> bars = new ConcurrentHashMap<>();
	final PendingConnection connection;
	final ProxiedPlayer player;
	volatile StandInServer server;
	volatile Server serverConnection;
	volatile boolean connected = true;

	StandInPlayer(BungeeStandIn proxy, String name, String ip) {
		this.name = name;
		this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		// The port is always 25565 in this stub, whereas BungeeCord reports the client's own
		// remote port.
		this.address = new InetSocketAddress(ip, 25565);
		Connection.Unsafe unsafe = Proxies.of(Connection.Unsafe.class, name, (m, a) -> {
			if (a[0] instanceof BossBar bar) {
				// Adventure sends a bar's add and name packets more than once; the player sees each title once.
				String title = Proxies.text(bar.getTitle());
				if (bar.getAction() == 1) {
					String shown = bars.remove(bar.getUuid());
					if (shown != null) proxy.print(name, "bossbar", "(hide) " + shown);
				} else if ((bar.getAction() == 0 || bar.getAction() == 3) && !title.equals(bars.put(bar.getUuid(), title))) {
					proxy.print(name, "bossbar", title);
				}
			} else {
				proxy.print(name, "packet", String.valueOf(a[0]));
			}
			return null;
		});
		this.connection = Proxies.of(PendingConnection.class, name, (m, a) -> switch (m) {
			case "getName" -> name;
			case "getUniqueId" -> uuid;
			case "getVersion" -> PROTOCOL;
			case "getSocketAddress" -> address;
			default -> throw Proxies.unsupported(PendingConnection.class, m);
		});
		this.player = Proxies.of(ProxiedPlayer.class, name, (m, a) -> switch (m) {
			case "getName" -> name;
			case "getUniqueId" -> uuid;
			case "getSocketAddress" -> address;
			// Always Locale.US in this stub, whereas BungeeCord reports the locale from the
			// client's settings packet and gives null before that packet arrives.
			case "getLocale" -> Locale.US;
			case "getPendingConnection" -> connection;
			case "getServer" -> serverConnection;
			case "unsafe" -> unsafe;
			case "hasPermission" -> LuckPermsStandIn.hasPermission(uuid, (String) a[0]);
			case "sendMessage" -> {
				boolean bar = a.length == 2 && a[0] == ChatMessageType.ACTION_BAR;
				proxy.print(name, bar ? "actionbar" : "chat", Proxies.text(a[a.length - 1]));
				yield null;
			}
			case "sendMessages" -> {
				for (String s : (String[]) a[0]) proxy.print(name, "chat", s);
				yield null;
			}
			case "sendTitle" -> {
				StandInTitle t = (StandInTitle) a[0];
				if (t.clear || t.reset) proxy.print(name, "title", t.clear ? "(clear)" : "(reset)");
				if (t.title != null) proxy.print(name, "title", Proxies.text(t.title));
				if (t.subTitle != null) proxy.print(name, "subtitle", Proxies.text(t.subTitle));
				if (t.stay >= 0) proxy.print(name, "title-times", "fade-in " + t.fadeIn + ", stay " + t.stay + ", fade-out " + t.fadeOut + " ticks");
				yield null;
			}
			case "disconnect" -> {
				proxy.kick(this, Proxies.text(a[0]));
				yield null;
			}
			// Any ProxiedPlayer method not listed here throws UnsupportedOperationException,
			// unlike BungeeCord's player, which implements them all.
			default -> throw Proxies.unsupported(ProxiedPlayer.class, m);
		});
	}
}
