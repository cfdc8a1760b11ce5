// Stand-in for the Velocity API's com.velocitypowered.api.proxy.messages.ChannelMessageSink: something a plugin message can be sent to.
package com.velocitypowered.api.proxy.messages;

public interface ChannelMessageSink {
	boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}
