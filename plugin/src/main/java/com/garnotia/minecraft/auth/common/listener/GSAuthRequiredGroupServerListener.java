/*
 * Grants or withdraws required-bypass permissions as players log in, quit, authenticate and lose
 * authentication, and records in the required cache whether each player belongs to a required
 * group. Subclasses hook the two protected permission methods to add side effects, so every grant
 * and removal goes through them. Disabling checks removes the bypass perms from all online
 * players; enabling only resets the flag.
 */
package com.garnotia.minecraft.auth.common.listener;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.permissions.IPermissionAdapter;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.shared.event.GSAuthEventListener;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.List;

public class GSAuthRequiredGroupServerListener implements GSAuthEventListener
{
    protected final IServer server;
    protected final IProfileService profileService;
    protected final IPermissionAdapter permAdapter;
    protected final IGSAuthRequiredCache requiredCache;
    protected boolean disableChecks;
    
    public GSAuthRequiredGroupServerListener(final IServer server, final IProfileService profileService, final IPermissionAdapter permAdapter, final IGSAuthRequiredCache requiredCache) {
        this.disableChecks = false;
        this.server = server;
        this.profileService = profileService;
        this.permAdapter = permAdapter;
        this.requiredCache = requiredCache;
    }
    
    public void onLogin(final IPlayer player) {
        // Any bypass perms held from before are removed before the group lookup, and the cache is
        // filled even when checks are disabled, so other listeners see current group membership.
        this.removeRequiredBypassPerms(player.identity());
        final List<String> requiredGroups = this.permAdapter.findRequiredGroupPerms(player.identity());
        this.requiredCache.setHasRequiredPermSet(player.identity().playerUuid(), !requiredGroups.isEmpty());
        if (this.disableChecks) {
            return;
        }
        // A confirmed player ends with no bypass perms; an unconfirmed one gets them only when at
        // least one required group was found.
        if (this.profileService.getLoginConfirmation(player.identity())) {
            this.removeRequiredBypassPerms(player.identity());
            return;
        }
        if (this.requiredCache.hasRequiredPermSet(player.identity().playerUuid())) {
            this.addRequiredBypassPerms(player.identity());
        }
    }
    
    public void onQuit(final IPlayer player) {
        this.removeRequiredBypassPerms(player.identity());
    }
    
    @Override
    public void onUserAuthenticated(final UserIdentity identity, final String guildMemberId) {
        this.removeRequiredBypassPerms(identity);
    }
    
    @Override
    public void onUserUnauthenticated(final UserIdentity identity) {
        if (this.disableChecks) {
            return;
        }
        // Unauthentication re-grants bypass perms only to players the cache marks as required;
        // authentication removes them unconditionally.
        if (this.requiredCache.hasRequiredPermSet(identity.playerUuid())) {
            this.addRequiredBypassPerms(identity);
        }
    }
    
    public void disableChecks() {
        this.disableChecks = true;
        this.server.getPlayers().forEach(p -> this.removeRequiredBypassPerms(p.identity()));
    }
    
    public void enableChecks() {
        this.disableChecks = false;
    }
    
    protected void removeRequiredBypassPerms(final UserIdentity identity) {
        this.permAdapter.removeRequiredBypassPerms(identity);
    }
    
    protected void addRequiredBypassPerms(final UserIdentity identity) {
        this.permAdapter.addRequiredBypassPerms(identity);
    }
}
