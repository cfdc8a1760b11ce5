// Stand-in for the Velocity API's com.velocitypowered.api.proxy.server.ServerInfo: a backend server's name (called members only).
package com.velocitypowered.api.proxy.server;

public final class ServerInfo {
	private final String name;

	public ServerInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
