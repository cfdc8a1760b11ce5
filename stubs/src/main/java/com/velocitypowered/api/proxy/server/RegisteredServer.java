// Stand-in for the Velocity API's com.velocitypowered.api.proxy.server.RegisteredServer: a backend server known to the proxy (called members only).
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.messages.ChannelMessageSink;

public interface RegisteredServer extends ChannelMessageSink {
	ServerInfo getServerInfo();
}
