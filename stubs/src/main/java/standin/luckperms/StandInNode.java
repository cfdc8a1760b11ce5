// Stand-in for LuckPerms (the permissions plugin): a permission node or an inheritance ("group.<name>") node, without
// contexts or expiry, and the inheritance node builder.
package standin.luckperms;

import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeEqualityPredicate;
import net.luckperms.api.node.types.InheritanceNode;

import java.util.Locale;
import java.util.Objects;

final class StandInNode {
	private static final ImmutableContextSet NO_CONTEXTS = Members.of(ImmutableContextSet.class, new NoContexts());

	private final String key;
	private final String groupName;

	private StandInNode(String key, String groupName) {
		this.key = key;
		this.groupName = groupName;
	}

	static Node permission(String permission) {
		return Members.of(Node.class, new StandInNode(permission, null));
	}

	static InheritanceNode inheritance(String group) {
		String name = group.toLowerCase(Locale.ROOT);
		return Members.of(InheritanceNode.class, new StandInNode("group." + name, name));
	}

	public String getKey() {
		return key;
	}

	/**
	 * Always true, so no node here can be negated, unlike LuckPerms nodes, which can carry a false
	 * value.
	 */
	public boolean getValue() {
		return true;
	}

	public String getGroupName() {
		return groupName;
	}

	public ImmutableContextSet getContexts() {
		return NO_CONTEXTS;
	}

	/** Nodes here have no value, context or expiry variants, so every predicate compares the key. */
	public boolean equals(Node other, NodeEqualityPredicate predicate) {
		return equals(other);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Node n && key.equals(n.getKey()) && n.getValue() && n.getContexts().isEmpty();
	}

	@Override
	public int hashCode() {
		return Objects.hash(key);
	}

	@Override
	public String toString() {
		return key;
	}

	static final class NoContexts {
		public boolean isEmpty() {
			return true;
		}
	}

	/** InheritanceNode.Builder */
	static final class Builder {
		private InheritanceNode.Builder self;
		private String group;

		static InheritanceNode.Builder create() {
			Builder b = new Builder();
			b.self = Members.of(InheritanceNode.Builder.class, b);
			return b.self;
		}

		public InheritanceNode.Builder group(String group) {
			this.group = group;
			return self;
		}

		public InheritanceNode.Builder group(Group group) {
			return group(group.getName());
		}

		public InheritanceNode build() {
			return inheritance(Objects.requireNonNull(group, "group"));
		}
	}
}
