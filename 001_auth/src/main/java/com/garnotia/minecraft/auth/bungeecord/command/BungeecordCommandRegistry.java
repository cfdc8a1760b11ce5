/*
 * Registers the plugin's platform-neutral commands with BungeeCord's plugin manager. The
 * constructor hands the core plugin's services and a fresh BungeecordServer to the shared
 * CommandRegistry, and each command given to registerCommand is wrapped in a BungeeCord Command
 * that converts the raw sender with plugin.wrap before delegating execution and tab completion.
 */
package com.garnotia.minecraft.auth.bungeecord.command;

import com.garnotia.minecraft.auth.bungeecord.GSAuthBungeecord;
import com.garnotia.minecraft.auth.bungeecord.abstraction.BungeecordServer;
import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.commands.CommandRegistry;
import com.garnotia.minecraft.auth.common.commands.ICommand;
import com.garnotia.minecraft.auth.common.handler.ILoginHandlerFactory;

import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class BungeecordCommandRegistry extends CommandRegistry {
	private final ProxyServer server;
	private final GSAuthBungeecord plugin;

	public BungeecordCommandRegistry(GSAuthPlugin core, ProxyServer server, GSAuthBungeecord plugin, GSAuthApi api, ILoginHandlerFactory loginHandlerFactory) {
		super(
				core,
				core.getReportLogManager(),
				core.getPlayerStorage(),
				core.getConfig(),
				new BungeecordServer(server, plugin),
				core.getProfileService(),
				api,
				loginHandlerFactory
		);
		this.server = server;
		this.plugin = plugin;
	}

	@Override
	protected void registerCommand(ICommand cmd) {
		server.getPluginManager().registerCommand(this.plugin, new CommandWrapper(this.plugin, cmd));
	}

	public final class CommandWrapper extends Command implements TabExecutor {
		private final GSAuthBungeecord plugin;
		private final ICommand command;

		private CommandWrapper(GSAuthBungeecord plugin, ICommand command) {
			// Aliases are registered only when the outer registry's config enables them; otherwise
			// an empty array leaves just the primary name. The permission goes to BungeeCord's
			// Command, which checks it before dispatching to execute.
			super(command.getName(), command.getPermission(), (config.isRegisterAliases() ? command.getAliases() : List.<String>of()).toArray(new String[0]));
			this.plugin = plugin;
			this.command = command;
		}

		@Override
		public void execute(CommandSender sender, String[] args) {
			// plugin.wrap turns the raw BungeeCord sender into the common sender type the command
			// expects.
			this.command.execute(plugin.wrap(sender), args);
		}

		@Override
		public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
			return this.command.complete(plugin.wrap(sender), args);
		}
	}
}
