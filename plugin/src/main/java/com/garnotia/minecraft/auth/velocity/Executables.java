/*
 * Helpers the proxy uses to tell backend servers about a player. sendDataToServer sends the
 * player's status: authenticated when the profile service confirms the login, and not
 * authenticated otherwise. It sends nothing while checks are disabled on the core. sendDisabled
 * sends the core's current disabled flag to the server the player is connected to.
 */
package com.garnotia.minecraft.auth.velocity;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.platform.proxy.BackendServerCommunicator;
import com.garnotia.minecraft.auth.common.shared.messages.GSAuthUserAuthenticationStatus;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.velocity.abstraction.VelocityPlayer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.ServerInfo;

public class Executables {

    public static void sendDataToServer(GSAuthPlugin core, BackendServerCommunicator communicator, IPlayer player) {
        if(core.isDisableChecks()) return;
        UserIdentity identity = player.identity();
        boolean confirmed = core.getProfileService().getLoginConfirmation(identity);
        GSAuthUserAuthenticationStatus status;
        if(confirmed) {
            status = GSAuthUserAuthenticationStatus.authenticated(identity, null);
        } else {
            status = GSAuthUserAuthenticationStatus.notAuthenticated(identity, null);
        }
        communicator.sendAuthStatus(identity, status);
    }

    /**
     * The cast requires a VelocityPlayer, and any other IPlayer type throws ClassCastException. A
     * player who is not connected to any server gets no message, because the Optional chain ends
     * empty.
     */
    public static void sendDisabled(GSAuthPlugin core, BackendServerCommunicator communicator, IPlayer player) {
        ((VelocityPlayer)player).getPlayer().getCurrentServer().map(ServerConnection::getServerInfo).map(ServerInfo::getName)
                .ifPresent(name -> communicator.sendDisabled(name, core.isDisableChecks()));
    }
}
