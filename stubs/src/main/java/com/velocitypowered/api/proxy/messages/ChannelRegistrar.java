// Stand-in for the Velocity API's com.velocitypowered.api.proxy.messages.ChannelRegistrar: channels the proxy lets through to plugins.
package com.velocitypowered.api.proxy.messages;

public interface ChannelRegistrar {
	void register(ChannelIdentifier... identifiers);
}
