// Stand-in for the Velocity API's com.velocitypowered.api.command.CommandManager (called members only).
package com.velocitypowered.api.command;

import java.util.concurrent.CompletableFuture;

public interface CommandManager {
	CommandMeta.Builder metaBuilder(String alias);

	void register(CommandMeta meta, Command command);

	CompletableFuture<Boolean> executeAsync(CommandSource source, String cmdLine);
}
