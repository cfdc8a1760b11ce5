/*
 * Starts account linking for a player, either the sender or another player named in the first
 * argument. The target is resolved first: with no argument the sender itself must be a player, and
 * naming someone else needs an extra permission and a successful name lookup on the server. A
 * login handler for that player is built by the factory and handed to the profile service. The
 * handler's state right after that call chooses the reply.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.handler.ILoginHandlerFactory;
import com.garnotia.minecraft.auth.common.handler.LoginHandler;
import com.garnotia.minecraft.auth.common.permissions.Permission;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import java.util.List;

public class GSLinkCommand extends ICommand {
    /**
     * The constructor supplies these collaborators: the service runs the login process, the server
     * resolves names, and the factory builds handlers.
     */
    private final IProfileService service;
    private final IServer server;
    private final ILoginHandlerFactory factory;

    public GSLinkCommand(GSAuthPlugin core, IProfileService service, IServer server, ILoginHandlerFactory factory) {
        super(core);
        this.service = service;
        this.server = server;
        this.factory = factory;
    }

    @Override
    public List<String> getAliases() {
        return List.of();
    }

    @Override
    public String getName() {
        return "gslink";
    }

    @Override
    public String getPermission() {
        // This permission gates the command as a whole; linking someone else also needs
        // LINK_OTHER, which execute checks.
        return Permission.LINK.toString();
    }

    @Override
    public void execute(ISender sender, String[] args) {
        IPlayer player;
        // With no argument the sender links itself, so a non-player sender only gets the usage
        // line.
        if (args.length == 0) {
            if (!(sender instanceof IPlayer)) {
                sender.sendMessage(Component.text("/gslink <" + core.getLang().getSnipPlayername() + ">").color(NamedTextColor.RED));
                return;
            }
            player = (IPlayer) sender;
        } else {
            // Only args[0] is used, and any further arguments are ignored.
            if (!sender.hasPermission(Permission.LINK_OTHER.toString())) {
                sender.sendMessage(withPrefix(core.getLang().getCommandNoPermission()));
                return;
            }
            var optPlayer = server.getPlayer(args[0]);
            if (optPlayer.isEmpty()) {
                sender.sendMessage(withPrefix(core.getLang().getCommandPlayerNotFound()));
                return;
            }
            player = optPlayer.get();
        }

        var handler = factory.getInstance(player, true);
        service.startLoginProcess(player.identity(), handler);
        // If the handler is already COMPLETE once startLoginProcess returns, the player is
        // reported as already linked. Any other state is reported as linking started.
        if (handler.getState() == LoginHandler.State.COMPLETE)
            sender.sendMessage(withPrefix(core.getLang().getCommandAlreadyLinked()));
        else
            sender.sendMessage(withPrefix(core.getLang().getCommandLinkingStarted()));
    }

    @Override
    public List<String> complete(ISender sender, String[] args) {
        // No suggestions are offered, not even player names for the first argument.
        return List.of();
    }
}
