// Stand-in for the Velocity API's com.velocitypowered.api.event.player.ServerPostConnectEvent: a player is now on a backend server.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

public final class ServerPostConnectEvent {
	private final Player player;

	public ServerPostConnectEvent(Player player) {
		this.player = player;
	}

	public Player getPlayer() {
		return player;
	}
}
