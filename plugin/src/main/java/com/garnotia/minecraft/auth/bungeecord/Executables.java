/*
 * Static helpers that inform a player's backend server of auth state through a
 * BackendServerCommunicator. One sends the player's authenticated or not-authenticated status,
 * derived from the login confirmation, and the other sends the core's checks-disabled flag.
 */
package com.garnotia.minecraft.auth.bungeecord;

import com.garnotia.minecraft.auth.bungeecord.abstraction.BungeecordPlayer;
import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.platform.proxy.BackendServerCommunicator;
import com.garnotia.minecraft.auth.common.shared.messages.GSAuthUserAuthenticationStatus;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.Optional;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Server;

public class Executables {
    public static void sendDataToServer(GSAuthPlugin core, BackendServerCommunicator communicator, IPlayer player) {
        // When checks are disabled, no status is sent.
        if (core.isDisableChecks()) {
            return;
        }
        UserIdentity identity = player.identity();
        boolean confirmed = core.getProfileService().getLoginConfirmation(identity);
        GSAuthUserAuthenticationStatus status;
        if (confirmed) {
            status = GSAuthUserAuthenticationStatus.authenticated(identity, null);
        } else {
            status = GSAuthUserAuthenticationStatus.notAuthenticated(identity, null);
        }
        // The status is addressed by identity alone, so the communicator decides which backend it
        // reaches.
        communicator.sendAuthStatus(identity, status);
    }

    /**
     * This assumes the player is a BungeecordPlayer. If the player is not connected to any
     * backend, getServer yields null and nothing is sent.
     */
    public static void sendDisabled(GSAuthPlugin core, BackendServerCommunicator communicator, IPlayer player) {
        Optional.ofNullable(
                ((BungeecordPlayer)player).getPlayer().getServer())
                .map(Server::getInfo)
                .map(ServerInfo::getName)
                .ifPresent(name -> communicator.sendDisabled(name, core.isDisableChecks()));
    }
}
