// Stand-in for a player connected to the Velocity proxy: prints every chat line, title, action bar, boss bar, book, kick and
// plugin message it receives; asks the proxy for its permissions.
package standin.velocity;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

public final class StandInPlayer extends Output implements Player {
	private final VelocityStandIn proxy;
	private final String name;
	private final UUID uuid;
	private final InetSocketAddress address;
	private volatile StandInServer.Connection connection;
	/** Disconnected by the proxy or a plugin; a login ends then. */
	volatile boolean closed;

	StandInPlayer(VelocityStandIn proxy, String name, String ip) {
		super(name);
		this.proxy = proxy;
		this.name = name;
		// Offline-mode id, derived from the name as an offline proxy does.
		this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		// The remote port is fixed at 25565 in this stub.
		this.address = new InetSocketAddress(ip, 25565);
	}

	void connect(StandInServer server) {
		this.connection = server.connect(this);
	}

	@Override
	public String getUsername() {
		return name;
	}

	@Override
	public UUID getUniqueId() {
		return uuid;
	}

	@Override
	public Locale getEffectiveLocale() {
		// Always US English here, whatever locale the client reports.
		return Locale.US;
	}

	@Override
	public InetSocketAddress getRemoteAddress() {
		return address;
	}

	@Override
	public Optional<ServerConnection> getCurrentServer() {
		return Optional.ofNullable(connection);
	}

	@Override
	public boolean hasPermission(String permission) {
		return proxy.hasPermission(this, permission);
	}

	@Override
	public void disconnect(Component reason) {
		if (closed) {
			return; // a closed connection gets nothing more
		}
		out("kick", plain(reason));
		closed = true;
		proxy.disconnected(this);
	}

	@Override
	public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
		out("plugin-message", payload(identifier.getId(), data));
		return true;
	}

	@Override
	public void sendMessage(Component message) {
		out("chat", plain(message));
	}

	@Override
	public void sendActionBar(Component message) {
		out("actionbar", plain(message));
	}

	@Override
	public void showTitle(Title title) {
		out("title", plain(title.title()));
		String subtitle = plain(title.subtitle());
		if (!subtitle.isEmpty()) {
			out("subtitle", subtitle);
		}
		if (title.times() != null) {
			out("title-times", "fade-in " + title.times().fadeIn().toMillis() + ", stay " + title.times().stay().toMillis() + ", fade-out " + title.times().fadeOut().toMillis() + " ms");
		}
	}

	@Override
	public void clearTitle() {
		out("title", "(cleared)");
	}

	@Override
	public void showBossBar(BossBar bar) {
		out("bossbar", plain(bar.name()) + " [" + bar.color() + ", " + bar.overlay() + ", " + bar.progress() + "]");
	}

	@Override
	public void hideBossBar(BossBar bar) {
		out("bossbar", "(hidden) " + plain(bar.name()));
	}

	@Override
	public void openBook(Book book) {
		out("book", plain(book.title()) + " by " + plain(book.author()) + ": "
				+ book.pages().stream().map(Output::plain).collect(Collectors.joining(" | ")));
	}

	@Override
	public String toString() {
		return "StandInPlayer{" + name + "}";
	}
}
