/*
 * Keeps the not-authenticated blocking permissions in step with each player's login state via the
 * permission adapter. Login adds them unless the profile service already confirms the player,
 * authentication and quitting remove them, and unauthentication adds them back. Disabling checks
 * strips them from every online player; enabling only clears the flag, so players stay unblocked
 * until their next login or unauthentication event.
 */
package com.garnotia.minecraft.auth.common.listener;

import com.garnotia.minecraft.auth.common.abstraction.IPlugin;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.permissions.IPermissionAdapter;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.shared.event.GSAuthEventListener;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

public class GSAuthNotAuthedListener implements GSAuthEventListener
{
    private final IServer server;
    protected final IPlugin plugin;
    private final IProfileService profileService;
    private final IPermissionAdapter permAdapter;
    private boolean disableChecks;
    
    public GSAuthNotAuthedListener(final IServer server, final IPlugin plugin, final IProfileService profileService, final IPermissionAdapter permAdapter) {
        this.disableChecks = false;
        this.server = server;
        this.plugin = plugin;
        this.profileService = profileService;
        this.permAdapter = permAdapter;
    }
    
    public void onLogin(final UserIdentity identity) {
        // With checks disabled the perms are still removed rather than left as they are.
        if (this.disableChecks) {
            this.permAdapter.removeNotAuthedBlockedPerms(identity);
            return;
        }
        if (this.profileService.getLoginConfirmation(identity)) {
            this.permAdapter.removeNotAuthedBlockedPerms(identity);
        }
        else {
            this.permAdapter.addNotAuthedBlockedPerms(identity);
        }
    }
    
    public void onQuit(final UserIdentity identity) {
        this.permAdapter.removeNotAuthedBlockedPerms(identity);
    }
    
    @Override
    public void onUserAuthenticated(final UserIdentity identity, final String guildMemberId) {
        this.permAdapter.removeNotAuthedBlockedPerms(identity);
    }
    
    @Override
    public void onUserUnauthenticated(final UserIdentity identity) {
        // Removal on authentication is not gated by the flag, but re-adding on unauthentication
        // is.
        if (this.disableChecks) {
            return;
        }
        this.permAdapter.addNotAuthedBlockedPerms(identity);
    }
    
    public void disableChecks() {
        this.disableChecks = true;
        // Clears every currently online player at once; players joining later are handled by
        // onLogin's disabled branch.
        this.server.getPlayers().forEach(p -> this.permAdapter.removeNotAuthedBlockedPerms(p.identity()));
    }
    
    public void enableChecks() {
        this.disableChecks = false;
    }
}
