/*
 * Exposes the BungeeCord proxy through the common IServer interface: player lookups return proxy
 * players wrapped by the plugin, the console wrapper is created once and reused, and commands are
 * dispatched through the proxy's plugin manager.
 */
package com.garnotia.minecraft.auth.bungeecord.abstraction;

import com.garnotia.minecraft.auth.bungeecord.GSAuthBungeecord;
import com.garnotia.minecraft.auth.common.abstraction.IConsole;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.abstraction.IServer;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ProxyServer;

public class BungeecordServer implements IServer {
	private final ProxyServer server;
	private final GSAuthBungeecord plugin;
	private final IConsole console;

	public BungeecordServer(ProxyServer server, GSAuthBungeecord plugin) {
		this.server = server;
		this.plugin = plugin;
		this.console = new BungeecordConsole(server.getConsole());
	}

	@Override
	public List<IPlayer> getPlayers() {
		// Builds a new list of wrappers on each call, one per currently connected player.
		return this.server.getPlayers().stream().map(plugin::wrapPlayer).collect(Collectors.toList());
	}

	@Override
	public Optional<IPlayer> getPlayer(UUID uuid) {
		// Lookups return empty when no matching player is online.
		return Optional.ofNullable(this.server.getPlayer(uuid)).map(plugin::wrapPlayer);
	}

	@Override
	public Optional<IPlayer> getPlayer(String name) {
		return Optional.ofNullable(this.server.getPlayer(name)).map(plugin::wrapPlayer);
	}

	@Override
	public IConsole getConsole() {
		return console;
	}

	@Override
	public void dispatchCommand(ISender sender, String command) {
		// Only BungeecordSender subclasses can be unwrapped; any other ISender fails with
		// ClassCastException.
		this.server.getPluginManager().dispatchCommand(((BungeecordSender) sender).getCommandSender(), command);
	}
}
