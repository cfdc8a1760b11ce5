// Stand-in for the Velocity API's com.velocitypowered.api.command.Command (marker of every command kind).
package com.velocitypowered.api.command;

public interface Command {
}
