// Stand-in for the Velocity API's com.velocitypowered.api.event.connection.DisconnectEvent: a player left the proxy.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

public final class DisconnectEvent {
	private final Player player;

	public DisconnectEvent(Player player) {
		this.player = player;
	}

	public Player getPlayer() {
		return player;
	}
}
