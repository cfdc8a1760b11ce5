/*
 * Bridges the common command registry to Velocity. registerCommand takes each common command and
 * registers it with the proxy under this plugin, wrapped in a CommandWrapper. On each invocation
 * the wrapper converts the Velocity source to the common sender through the plugin and passes the
 * arguments to the command's execute or complete. Permission checks use the Velocity source
 * directly.
 */
package com.garnotia.minecraft.auth.velocity.command;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.commands.CommandRegistry;
import com.garnotia.minecraft.auth.common.commands.ICommand;
import com.garnotia.minecraft.auth.common.handler.ILoginHandlerFactory;
import com.garnotia.minecraft.auth.velocity.GSAuthVelocity;
import com.garnotia.minecraft.auth.velocity.abstraction.VelocityServer;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.List;

/**
 * Registers the common commands with the Velocity command manager under this plugin.
 */
public class VelocityCommandRegistry extends CommandRegistry {
    private final ProxyServer server;
    private final GSAuthVelocity plugin;

    public VelocityCommandRegistry(GSAuthPlugin core, ProxyServer server, GSAuthVelocity plugin, GSAuthApi api, ILoginHandlerFactory loginHandlerFactory) {
        // The base class gets its services from the core plugin, and this registry gets its own
        // VelocityServer built from the proxy and plugin.
        super(core, core.getReportLogManager(), core.getPlayerStorage(), core.getConfig(), new VelocityServer(server, plugin), core.getProfileService(), api, loginHandlerFactory, core.getOnboardingService(), core.getPermissionAdapterManager().getAdapter(), core.getLogger());
        this.server = server;
        this.plugin = plugin;
    }

    @Override
    protected void registerCommand(ICommand cmd) {
        // Aliases are registered only when the config enables them; otherwise only the primary
        // name is registered.
        CommandMeta meta = server.getCommandManager().metaBuilder(cmd.getName())
                .aliases((config.isRegisterAliases() ? cmd.getAliases() : List.<String>of()).toArray(new String[0]))
                .plugin(plugin)
                .build();
        server.getCommandManager().register(meta, new CommandWrapper(cmd));
    }

    /**
     * A final inner class, so it can reach the registry's plugin to wrap senders. Only
     * registerCommand constructs it, through the private constructor.
     */
    public final class CommandWrapper implements SimpleCommand {
        private final ICommand command;

        private CommandWrapper(ICommand command) {
            this.command = command;
        }

        @Override
        public void execute(Invocation invocation) {
            command.execute(plugin.wrap(invocation.source()), invocation.arguments());
        }

        @Override
        public List<String> suggest(Invocation invocation) {
            // Tab completion receives the wrapped sender and the partial arguments, and returns
            // the command's suggestions unchanged.
            return command.complete(plugin.wrap(invocation.source()), invocation.arguments());
        }

        @Override
        public boolean hasPermission(Invocation invocation) {
            // Velocity checks this before execute; a command without a permission node is open to all.
            return command.getPermission() == null || invocation.source().hasPermission(command.getPermission());
        }
    }
}
