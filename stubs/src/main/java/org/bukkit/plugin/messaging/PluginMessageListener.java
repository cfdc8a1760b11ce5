// Stand-in for Bukkit's org.bukkit.plugin.messaging.PluginMessageListener: receives plugin messages arriving through a player's connection.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {
	void onPluginMessageReceived(String channel, Player player, byte[] message);
}
