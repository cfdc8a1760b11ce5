// Stand-in for ProtocolLib's com.comphenix.protocol.PacketType: the packet kinds the plugin sends.
package com.comphenix.protocol;

public class PacketType {
	private final String name;

	private PacketType(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}

	/**
	 * This stub returns only the name, while ProtocolLib's toString appends the packet class and
	 * id.
	 */
	@Override
	public String toString() {
		return name;
	}

	public static final class Play {
		public static final class Server {
			public static final PacketType SPAWN_ENTITY = new PacketType("SPAWN_ENTITY");
			public static final PacketType ENTITY_METADATA = new PacketType("ENTITY_METADATA");
			public static final PacketType ENTITY_DESTROY = new PacketType("ENTITY_DESTROY");
		}
	}
}
