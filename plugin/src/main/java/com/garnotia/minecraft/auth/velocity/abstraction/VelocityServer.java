/*
 * Implements the common IServer over the Velocity proxy. Player lookups go through the plugin's
 * wrapPlayer, the console wrapper is built once and reused, and commands run asynchronously as the
 * sender's Velocity command source.
 */
package com.garnotia.minecraft.auth.velocity.abstraction;

import com.garnotia.minecraft.auth.common.abstraction.IConsole;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.velocity.GSAuthVelocity;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public class VelocityServer implements IServer {
    private final ProxyServer server;
    private final GSAuthVelocity plugin;
    private final IConsole console;

    public VelocityServer(ProxyServer server, GSAuthVelocity plugin) {
        this.server = server;
        this.plugin = plugin;
        this.console = new VelocityConsole(server.getConsoleCommandSource());
    }

    @Override
    public List<IPlayer> getPlayers() {
        // Builds a new list on every call, holding the players online at that moment.
        return this.server.getAllPlayers().stream().map(plugin::wrapPlayer).collect(Collectors.toList());
    }

    @Override
    public Optional<IPlayer> getPlayer(UUID uuid) {
        // Empty when no online player has this UUID; the name lookup below behaves the same way.
        return this.server.getPlayer(uuid).map(plugin::wrapPlayer);
    }

    @Override
    public Optional<IPlayer> getPlayer(String name) {
        return this.server.getPlayer(name).map(plugin::wrapPlayer);
    }

    @Override
    public IConsole getConsole() {
        return console;
    }

    /**
     * executeAsync returns before the command finishes, so the command's outcome is not visible to
     * the caller here.
     */
    @Override
    public void dispatchCommand(ISender sender, String command) {
        // The sender must come from this platform; any other ISender throws ClassCastException.
        this.server.getCommandManager().executeAsync(((VelocitySender) sender).getCommandSource(), command);
    }
}
