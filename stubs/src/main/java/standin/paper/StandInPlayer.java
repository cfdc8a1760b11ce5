// Stand-in for a player on the Paper server (CraftBukkit's CraftPlayer): prints and keeps every chat line, action bar,
// title, boss bar, book, map, packet, teleport and kick it gets; permissions come from the LuckPerms stand-in (or op).
package standin.paper;

import com.destroystokyo.paper.Title;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.network.PlayerConnection;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;

import standin.luckperms.LuckPermsStandIn;
import standin.paper.v1_20_R3.CraftServer;

/**
 * Player that turns whatever the server sends it into printed lines; its state sits in volatile
 * fields and a concurrent set of hidden players.
 */
public final class StandInPlayer implements Player {
	private final CraftServer server;
	private final String name;
	private final UUID uuid;
	private final InetSocketAddress address;
	private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
	private final EntityPlayer handle;
	private volatile Location location;
	private volatile GameMode gameMode = GameMode.SURVIVAL;
	private volatile float fallDistance;
	private volatile boolean op;
	private volatile int teleports;

	public StandInPlayer(CraftServer server, String name, UUID uuid, String ip, Location location) {
		this.server = server;
		this.name = name;
		this.uuid = uuid;
		// The port is fixed at 25565, whereas a real client's address carries its own port.
		this.address = new InetSocketAddress(ip, 25565);
		this.location = location;
		this.handle = new EntityPlayer(new PlayerConnection(packet -> print("packet", packet.toString())));
	}

	/** Legacy text (section-sign colour codes) as plain text. */
	public static String plain(String legacy) {
		return ChatColor.stripColor(legacy);
	}

	public static String plain(Component component) {
		return PlainTextComponentSerializer.plainText().serialize(component);
	}

	public void print(String kind, String text) {
		server.print(name, kind, text);
	}

	public boolean canSee(Player other) {
		return !hidden.contains(other.getUniqueId());
	}

	public GameMode getGameMode() {
		return gameMode;
	}

	public float getFallDistance() {
		return fallDistance;
	}

	/** How many times this player was teleported; a move event handler that teleports wins over the move. */
	public int teleports() {
		return teleports;
	}

	/** The server-side player, reached by the plugin's map display through reflection. */
	public EntityPlayer getHandle() {
		return handle;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public UUID getUniqueId() {
		return uuid;
	}

	@Override
	public InetSocketAddress getAddress() {
		return address;
	}

	@Override
	public boolean hasPermission(String permission) {
		// An op passes every check here, even one the server denies ops through a permission
		// defaulting to false.
		return op || LuckPermsStandIn.hasPermission(uuid, permission);
	}

	@Override
	public boolean isOp() {
		return op;
	}

	@Override
	public void setOp(boolean op) {
		this.op = op;
	}

	@Override
	public World getWorld() {
		return location.getWorld();
	}

	@Override
	public Location getLocation() {
		return location.clone();
	}

	/** Sets the location without any event, as the server does after an allowed move. */
	public void moveTo(Location to) {
		this.location = to.clone();
	}

	@Override
	public void setFallDistance(float distance) {
		this.fallDistance = distance;
	}

	@Override
	public boolean teleport(Location to) {
		if (to.getWorld() == null) {
			throw new IllegalArgumentException("location.world");
		}
		World from = getWorld();
		this.location = to.clone();
		teleports++;
		print("teleport", to.toString());
		if (from != to.getWorld()) {
			server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
		}
		return true;
	}

	@Override
	public void sendMessage(String message) {
		print("chat", plain(message));
	}

	@Override
	public void sendMessage(BaseComponent... components) {
		print("chat", BaseComponent.toPlainText(components));
	}

	@Override
	public void sendMessage(Component message) {
		print("chat", plain(message));
	}

	@Override
	public void sendActionBar(String message) {
		print("actionbar", plain(message));
	}

	@Override
	public void sendActionBar(Component message) {
		print("actionbar", plain(message));
	}

	@Override
	public void sendTitle(Title title) {
		print("title", BaseComponent.toPlainText(title.getTitle()));
		if (title.getSubtitle() != null) {
			print("subtitle", BaseComponent.toPlainText(title.getSubtitle()));
		}
	}

	@Override
	public void openBook(Book book) {
		print("book", book.pages().stream().map(StandInPlayer::plain).collect(Collectors.joining(" | ")));
	}

	@Override
	public void kickPlayer(String message) {
		print("kick", plain(message));
		server.getScheduler().runSync(() -> server.disconnect(this));
	}

	@Override
	public Locale locale() {
		// Fixed, where the server reports the client's own locale.
		return Locale.US;
	}

	@Override
	public void setGameMode(GameMode mode) {
		this.gameMode = mode;
		print("gamemode", mode.name());
	}

	@Override
	public void hidePlayer(Plugin plugin, Player player) {
		// A player never hides from themselves.
		if (player != this && hidden.add(player.getUniqueId())) {
			print("hide", player.getName());
		}
	}

	@Override
	public void showPlayer(Plugin plugin, Player player) {
		if (hidden.remove(player.getUniqueId())) {
			print("show", player.getName());
		}
	}

	@Override
	public void sendMap(MapView map) {
		print("map", ((StandInMapView) map).render(this));
	}
}
