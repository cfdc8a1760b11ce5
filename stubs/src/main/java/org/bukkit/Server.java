// Stand-in for Bukkit's org.bukkit.Server: the server surface the plugin calls; the host implements it.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only the server calls the plugin makes, all abstract, so every behaviour comes from the
 * host that implements it.
 */
public interface Server {
	PluginManager getPluginManager();

	BukkitScheduler getScheduler();

	Messenger getMessenger();

	Collection<? extends Player> getOnlinePlayers();

	boolean isPrimaryThread();

	ConsoleCommandSender getConsoleSender();

	Player getPlayer(UUID uuid);

	Player getPlayerExact(String name);

	boolean dispatchCommand(CommandSender sender, String commandLine);

	BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);

	File getWorldContainer();

	World getWorld(String name);

	List<World> getWorlds();

	World createWorld(WorldCreator creator);

	boolean unloadWorld(String name, boolean save);

	MapView createMap(World world);
}
