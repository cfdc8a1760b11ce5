// Stand-in for the Velocity API's com.velocitypowered.api.proxy.messages.ChannelIdentifier: names a plugin message channel.
package com.velocitypowered.api.proxy.messages;

public interface ChannelIdentifier {
	String getId();
}
