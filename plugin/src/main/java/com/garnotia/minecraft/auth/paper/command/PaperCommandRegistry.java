/*
 * Puts the plugin's commands straight into the Bukkit server's command map. The constructor passes
 * the shared services to CommandRegistry, reads the server's commandMap and SimpleCommandMap's
 * knownCommands by reflection, and adds GSRoomCommand to the inherited command list.
 * registerCommand wraps each ICommand in a CommandWrapper and stores it under both its plain and
 * plugin-prefixed names. The wrapper turns Bukkit senders into ISenders and forwards calls to the
 * ICommand.
 */
package com.garnotia.minecraft.auth.paper.command;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.commands.CommandRegistry;
import com.garnotia.minecraft.auth.common.commands.ICommand;
import com.garnotia.minecraft.auth.common.handler.ILoginHandlerFactory;
import com.garnotia.minecraft.auth.common.onboarding.IOnboardingService;
import com.garnotia.minecraft.auth.paper.GSAuthPaper;
import com.garnotia.minecraft.auth.paper.abstraction.PaperServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;

public class PaperCommandRegistry extends CommandRegistry {

    private final GSAuthPaper plugin;
    private final CommandMap commandMap;
    private final Map<String, Command> knownCommands;

    public PaperCommandRegistry(
            GSAuthPlugin core, Server server,
            GSAuthPaper plugin, GSAuthApi api,
            ILoginHandlerFactory loginHandlerFactory, IServer iserver, IOnboardingService onboardingService) {
        super(core, core.getReportLogManager(), core.getPlayerStorage(), core.getConfig(),
                new PaperServer(server, plugin), core.getProfileService(), api, loginHandlerFactory,
                onboardingService, core.getPermissionAdapterManager().getAdapter(), core.getLogger());
        this.plugin = plugin;

        // The server's command map is not exposed, so it is read via reflection
        try {
            // getDeclaredField only finds a field declared on the server's own runtime class, not
            // on its superclasses.
            Field f = server.getClass().getDeclaredField("commandMap");
            f.setAccessible(true);

            commandMap = (CommandMap) f.get(server);
            f = SimpleCommandMap.class.getDeclaredField("knownCommands");
            f.setAccessible(true);
            // This is the map object the command map itself uses, so entries put here become
            // usable as commands at once.
            knownCommands = (Map<String, Command>) f.get(commandMap);
        }
        catch(Throwable t) {
            // Any failure is logged and rethrown, so the registry is never built without a command
            // map. This includes a missing field or a command map that is not a SimpleCommandMap.
            plugin.getLogger().severe("Failed to get CommandMap!");
            throw new RuntimeException(t);
        }

        // This command uses the iserver argument, while the base class gets its own new
        // PaperServer.
        commands.add(new GSRoomCommand(core, iserver, onboardingService, profileService, loginHandlerFactory));
    }

    @Override
    protected void registerCommand(ICommand cmd) {
        Command c = new CommandWrapper(plugin, cmd);
        List<String> names = new ArrayList<>();
        names.add(cmd.getName());

        // Aliases are both set on the Command and given their own map keys, but only when the
        // configuration turns this on.
        if(config.isRegisterAliases()) {
            c.setAliases(cmd.getAliases());
            names.addAll(cmd.getAliases());
        }

        for(String name : names) {
            // For command "gsroom" this stores keys "<plugin name in lower case>:gsroom" and
            // "gsroom". Map.put overwrites any entry already under either key.
            knownCommands.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT), c);
            knownCommands.put(name.toLowerCase(Locale.ROOT), c);
        }
    }

    public static final class CommandWrapper extends Command {
        private final GSAuthPaper plugin;
        private final ICommand command;

        protected CommandWrapper(GSAuthPaper plugin, ICommand command) {
            super(command.getName());
            setPermission(command.getPermission());
            this.plugin = plugin;
            this.command = command;
        }

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
            // Bukkit checks no permission for a plain Command, so the one set above is tested here;
            // GSRoomCommand tests its own, letting players in the onboarding room through.
            if (command instanceof GSRoomCommand || testPermission(sender)) command.execute(plugin.wrap(sender), args);
            // Always reports the command as handled, even when the permission test failed.
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args)
                throws IllegalArgumentException {
            // Completion runs without any permission test and leaves the results entirely to the
            // ICommand.
            return command.complete(plugin.wrap(sender), args);
        }
    }
}
