// Stand-in for Bukkit's org.bukkit.plugin.messaging.Messenger: plugin-message channels; the host implements it.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public interface Messenger {
	void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
}
