// Stand-in for Paper's org.bukkit.entity.Player: an online player (entity, command sender and Adventure audience); the host implements it.
package org.bukkit.entity;

import com.destroystokyo.paper.Title;

import java.net.InetSocketAddress;
import java.util.Locale;

import net.kyori.adventure.audience.Audience;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;

public interface Player extends LivingEntity, CommandSender, Audience {
	InetSocketAddress getAddress();

	void sendMessage(BaseComponent... components);

	void sendActionBar(String message);

	void sendTitle(Title title);

	void kickPlayer(String message);

	Locale locale();

	void setGameMode(GameMode mode);

	void hidePlayer(Plugin plugin, Player player);

	void showPlayer(Plugin plugin, Player player);

	void sendMap(MapView map);
}
