// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion: answers the placeholders of one identifier.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
	public abstract String getIdentifier();

	/**
	 * The value for %identifier_params%, or null when the expansion does not know params.
	 */
	public abstract String onPlaceholderRequest(Player player, String params);

	public boolean register() {
		return PlaceholderAPI.registerExpansion(this);
	}
}
