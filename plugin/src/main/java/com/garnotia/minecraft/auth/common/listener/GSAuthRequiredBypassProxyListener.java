/*
 * Cancels chat and commands for players who lack a login confirmation, hold a required permission
 * set according to the shared cache, and whose configuration does not allow that action. Checks
 * run in a fixed order: the disabled flag, then login confirmation, then the config switch
 * together with the cache lookup, so confirmed players never reach the cache.
 */
package com.garnotia.minecraft.auth.common.listener;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.configuration.LanguageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.ProxyConfiguration;
import com.garnotia.minecraft.auth.common.service.IProfileService;

public class GSAuthRequiredBypassProxyListener
{
    protected final ProxyConfiguration config;
    protected final IProfileService profileService;
    protected final IGSAuthRequiredCache requiredCache;
    protected final LanguageConfiguration lang;
    /**
     * Set and cleared by disableChecks and enableChecks; the server subclass reads it too.
     */
    protected boolean disableChecks;
    
    public GSAuthRequiredBypassProxyListener(final ProxyConfiguration config, final IProfileService profileService, final IGSAuthRequiredCache requiredCache, final LanguageConfiguration lang) {
        this.disableChecks = false;
        this.config = config;
        this.profileService = profileService;
        this.requiredCache = requiredCache;
        this.lang = lang;
    }
    
    public void onChat(final IPlayer player, final Runnable eventCanceller) {
        if (this.disableChecks) {
            return;
        }
        if (this.profileService.getLoginConfirmation(player.identity())) {
            return;
        }
        // A UUID the cache has never seen reads as false, so such a player is never cancelled
        // here.
        if (!this.config.isGsRequiredAllowChat() && this.requiredCache.hasRequiredPermSet(player.identity().playerUuid())) {
            eventCanceller.run();
        }
    }
    
    /**
     * The command line is passed as typed, with its leading slash.
     */
    public void onCommand(final IPlayer player, final String message, final Runnable eventCanceller) {
        if (this.disableChecks) {
            return;
        }
        if (this.profileService.getLoginConfirmation(player.identity())) {
            return;
        }
        // Same rule as chat but governed by its own config switch.
        if (!this.config.isGsRequiredAllowCommands() && this.requiredCache.hasRequiredPermSet(player.identity().playerUuid())) {
            eventCanceller.run();
        }
    }
    
    public void disableChecks() {
        this.disableChecks = true;
    }
    
    public void enableChecks() {
        this.disableChecks = false;
    }
}
