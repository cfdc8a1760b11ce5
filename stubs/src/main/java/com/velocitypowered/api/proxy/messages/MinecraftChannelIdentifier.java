// Stand-in for the Velocity API's com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier: a "namespace:name" channel.
package com.velocitypowered.api.proxy.messages;

/**
 * This create accepts any strings; Velocity's throws IllegalArgumentException for an invalid
 * namespace or name.
 */
public final class MinecraftChannelIdentifier implements ChannelIdentifier {
	private final String namespace;
	private final String name;

	private MinecraftChannelIdentifier(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public static MinecraftChannelIdentifier create(String namespace, String name) {
		return new MinecraftChannelIdentifier(namespace, name);
	}

	@Override
	public String getId() {
		return namespace + ":" + name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MinecraftChannelIdentifier other && getId().equals(other.getId());
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}
}
