// Stand-in for LuckPerms (the permissions plugin): a user or a group with its nodes, and its resolved permission map
// (own nodes first, then those of the groups it inherits).
package standin.luckperms;

import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeEqualityPredicate;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.util.Tristate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Holder {
	private final LuckPermsStandIn standIn;
	private final UUID uniqueId;
	private final String name;
	private final Nodes data = new Nodes();
	private final Nodes transientData = new Nodes();
	final PermissionHolder view;

	private Holder(LuckPermsStandIn standIn, UUID uniqueId, String name) {
		this.standIn = standIn;
		this.uniqueId = uniqueId;
		this.name = name;
		this.view = uniqueId != null ? Members.of(User.class, this) : Members.of(Group.class, this);
	}

	static Holder user(LuckPermsStandIn standIn, UUID uniqueId) {
		return new Holder(standIn, uniqueId, null);
	}

	static Holder group(LuckPermsStandIn standIn, String name) {
		return new Holder(standIn, null, name);
	}

	public UUID getUniqueId() {
		return uniqueId;
	}

	public String getName() {
		return name;
	}

	public NodeMap data() {
		return data.view;
	}

	public NodeMap transientData() {
		return transientData.view;
	}

	public CachedDataManager getCachedData() {
		return Members.of(CachedDataManager.class, new CachedData());
	}

	/**
	 * Only the data() nodes are resolved here and transient nodes are left out, unlike LuckPerms,
	 * which also applies a holder's transient nodes when it resolves permissions.
	 */
	Map<String, Boolean> permissionMap() {
		Map<String, Boolean> map = new HashMap<>();
		Collection<Node> nodes = data.toCollection();
		nodes.forEach(n -> map.put(n.getKey(), n.getValue()));
		for (Node n : nodes) {
			Holder group = n instanceof InheritanceNode i ? standIn.groups.get(i.getGroupName()) : null;
			if (group != null && group != this) {
				group.permissionMap().forEach(map::putIfAbsent);
			}
		}
		return map;
	}

	final class CachedData {
		public CachedPermissionData getPermissionData() {
			return Members.of(CachedPermissionData.class, new PermissionData());
		}
	}

	final class PermissionData {
		public Map<String, Boolean> getPermissionMap() {
			return permissionMap();
		}
	}

	/** NodeMap */
	static final class Nodes {
		private final Set<Node> nodes = new LinkedHashSet<>();
		final NodeMap view = Members.of(NodeMap.class, this);

		public synchronized Collection<Node> toCollection() {
			return new ArrayList<>(nodes);
		}

		public synchronized Tristate contains(Node node, NodeEqualityPredicate predicate) {
			return nodes.stream().anyMatch(n -> n.equals(node, predicate)) ? Tristate.of(node.getValue()) : Tristate.UNDEFINED;
		}

		public synchronized DataMutateResult add(Node node) {
			return nodes.add(node) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS;
		}

		public synchronized DataMutateResult remove(Node node) {
			return nodes.remove(node) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
		}
	}
}
