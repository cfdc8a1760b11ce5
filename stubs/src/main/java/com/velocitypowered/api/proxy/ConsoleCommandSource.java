// Stand-in for the Velocity API's com.velocitypowered.api.proxy.ConsoleCommandSource: the proxy console as a command source.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

public interface ConsoleCommandSource extends CommandSource {
}
