/*
 * Adapts the Bukkit Server to the shared IServer interface. Each player lookup turns Bukkit
 * players into IPlayer objects through plugin.wrapPlayer. The console wrapper is built once, in
 * the constructor, and then reused.
 */
package com.garnotia.minecraft.auth.paper.abstraction;

import com.garnotia.minecraft.auth.common.abstraction.IConsole;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.paper.GSAuthPaper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Server;

public class PaperServer implements IServer {

    private final Server server;
    private final GSAuthPaper plugin;
    private final IConsole console;

    public PaperServer(Server server, GSAuthPaper plugin) {
        this.server = server;
        this.plugin = plugin;
        this.console = new PaperConsole(server.getConsoleSender());
    }

    @Override
    public List<IPlayer> getPlayers() {
        return server.getOnlinePlayers().stream().map(plugin::wrapPlayer).collect(Collectors.toList());
    }

    @Override
    public Optional<IPlayer> getPlayer(UUID uuid) {
        // Bukkit returns null for a player who is not online, which becomes an empty Optional.
        return Optional.ofNullable(server.getPlayer(uuid)).map(plugin::wrapPlayer);
    }

    @Override
    public Optional<IPlayer> getPlayer(String name) {
        // getPlayerExact matches the whole name only, never a prefix.
        return Optional.ofNullable(server.getPlayerExact(name)).map(plugin::wrapPlayer);
    }

    @Override
    public IConsole getConsole() {
        return console;
    }

    @Override
    public void dispatchCommand(ISender sender, String command) {
        // The sender must be a PaperSender, or this cast fails, because the Bukkit CommandSender
        // is taken from it; the dispatch itself is passed to plugin.sync.
        plugin.sync(() -> server.dispatchCommand(
                ((PaperSender) sender).getCommandSender(),
                command
        ));
    }
}
