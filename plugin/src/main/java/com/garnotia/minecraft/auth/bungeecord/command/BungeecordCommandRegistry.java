/*
 * Bridges the common command registry to BungeeCord. Each ICommand the base class registers is
 * wrapped in a BungeeCord Command and handed to the proxy plugin manager. The wrapper converts the
 * raw sender with the plugin's wrap and forwards both execution and tab completion to the command.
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
        // Every shared service is taken from the core plugin. The server abstraction is a new
        // BungeecordServer built over the same proxy and plugin.
        super(core, core.getReportLogManager(), core.getPlayerStorage(), core.getConfig(), new BungeecordServer(server, plugin), core.getProfileService(), api, loginHandlerFactory, core.getOnboardingService(), core.getPermissionAdapterManager().getAdapter(), core.getLogger());
        this.server = server;
        this.plugin = plugin;
    }

    @Override
    protected void registerCommand(ICommand cmd) {
        server.getPluginManager().registerCommand(plugin, new CommandWrapper(plugin, cmd));
    }

    public final class CommandWrapper extends Command implements TabExecutor {
        private final GSAuthBungeecord plugin;
        private final ICommand command;

        private CommandWrapper(GSAuthBungeecord plugin, ICommand command) {
            // The name and permission come from the command. Aliases are passed only when alias
            // registration is enabled in the configuration, and otherwise an empty array is
            // passed. A command with one alias is therefore reachable under two labels in the
            // first case and only under its name in the second.
            super(command.getName(), command.getPermission(), (config.isRegisterAliases() ? command.getAliases() : List.<String>of()).toArray(new String[0]));
            this.plugin = plugin;
            this.command = command;
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            command.execute(plugin.wrap(sender), args);
        }

        @Override
        public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
            // Suggestions are returned exactly as the command produces them, with no filtering
            // here.
            return command.complete(plugin.wrap(sender), args);
        }
    }
}
