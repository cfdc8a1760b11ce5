package com.garnotia.minecraft.auth.common.handler;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;

/**
 * Lets each platform supply its own LoginHandler for a player.
 */
public interface ILoginHandlerFactory {

    /**
     * get an instance of the loginhandler that is provided from the platform
     *
     * @param player   the player
     * @param gslinked the gslink flag passed on to the login handler
     * @return login handler platform specific instance
     */
    LoginHandler getInstance(IPlayer player, boolean gslinked);
}
