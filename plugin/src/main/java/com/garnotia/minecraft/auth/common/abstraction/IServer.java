/*
 * Server-side lookup of online players by UUID or name, access to the console, and dispatch of
 * commands as a given sender.
 */
package com.garnotia.minecraft.auth.common.abstraction;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface IServer {

	List<IPlayer> getPlayers();

	Optional<IPlayer> getPlayer(UUID uuid);

	Optional<IPlayer> getPlayer(String name);

	IConsole getConsole();

	void dispatchCommand(ISender sender, String cmd);

}
