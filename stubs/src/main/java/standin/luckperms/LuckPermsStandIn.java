// Stand-in for LuckPerms (the permissions plugin): an in-memory LuckPerms API (users, groups, permission and inheritance
// nodes, resolved permission maps) registered with LuckPermsProvider, so the plugin's LuckPerms adapter runs. Host
// stand-ins install it at start and feed it the console lines "perm <name> <node>", "group <name> <group>" and "nodes <name>".
package standin.luckperms;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.StandInRegistration;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.InheritanceNode;

import standin.console.Console;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public final class LuckPermsStandIn {
	private static LuckPermsStandIn instance;

	final Map<UUID, Holder> users = new ConcurrentHashMap<>();
	/** by lower-cased name, as LuckPerms names groups */
	final Map<String, Holder> groups = new ConcurrentHashMap<>();

	private LuckPermsStandIn() {
	}

	/**
	 * Registers the stand-in with LuckPermsProvider (once; then with the groups named in the system property
	 * standin.luckperms.groups, comma-separated, e.g. the plugin's not-authenticated group, which must exist when the
	 * plugin starts) and creates the named groups that do not exist yet.
	 */
	public static synchronized LuckPermsStandIn install(String... groupNames) {
		if (instance == null) {
			instance = new LuckPermsStandIn();
			StandInRegistration.register(Members.of(LuckPerms.class, instance.new Api()));
			for (String group : System.getProperty("standin.luckperms.groups", "").split(",")) {
				if (!group.isBlank()) instance.group(group.trim());
			}
		}
		for (String group : groupNames) {
			instance.group(group);
		}
		return instance;
	}

	/** Console line "perm <name> <node>": gives the player the permission node. */
	public static void perm(String playerName, String node) {
		install().user(offlineUuid(playerName)).data().add(StandInNode.permission(node));
	}

	/** Console line "group <name> <group>": adds the player to the group, creating the group if it does not exist. */
	public static void group(String playerName, String group) {
		LuckPermsStandIn lp = install();
		lp.group(group);
		lp.user(offlineUuid(playerName)).data().add(StandInNode.inheritance(group));
	}

	/** Console line "nodes <name>": prints the player's nodes as one line. */
	public static void nodes(String playerName) {
		Console.out(playerName, "nodes", install().user(offlineUuid(playerName)).data().toCollection().stream().map(Node::getKey).collect(Collectors.joining(", ")));
	}

	/** Whether the player's own or inherited nodes grant the permission, for the hosts' permission checks. */
	public static boolean hasPermission(UUID player, String permission) {
		return install().user(player).permissionMap().getOrDefault(permission, false);
	}

	/** The UUID an offline-mode host gives a player name. */
	static UUID offlineUuid(String playerName) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
	}

	private Holder user(UUID uniqueId) {
		return users.computeIfAbsent(uniqueId, id -> Holder.user(this, id));
	}

	private Holder group(String name) {
		return groups.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> Holder.group(this, n));
	}

	/** LuckPerms */
	final class Api {
		public UserManager getUserManager() {
			return Members.of(UserManager.class, new Users());
		}

		public GroupManager getGroupManager() {
			return Members.of(GroupManager.class, new Groups());
		}

		public NodeBuilderRegistry getNodeBuilderRegistry() {
			return Members.of(NodeBuilderRegistry.class, new NodeBuilders());
		}
	}

	/** UserManager: every user asked for is loaded; nothing is stored outside memory. */
	final class Users {
		public User getUser(UUID uniqueId) {
			return (User) user(uniqueId).view;
		}

		public CompletableFuture<User> loadUser(UUID uniqueId, String username) {
			return CompletableFuture.completedFuture(getUser(uniqueId));
		}

		public CompletableFuture<Void> saveUser(User user) {
			return CompletableFuture.completedFuture(null);
		}
	}

	/** GroupManager */
	final class Groups {
		public Group getGroup(String name) {
			Holder group = groups.get(name.toLowerCase(Locale.ROOT));
			return group == null ? null : (Group) group.view;
		}

		public CompletableFuture<Void> loadAllGroups() {
			return CompletableFuture.completedFuture(null);
		}

		public Set<Group> getLoadedGroups() {
			return groups.values().stream().map(g -> (Group) g.view).collect(Collectors.toSet());
		}
	}

	/** NodeBuilderRegistry */
	static final class NodeBuilders {
		public InheritanceNode.Builder forInheritance() {
			return StandInNode.Builder.create();
		}
	}
}
