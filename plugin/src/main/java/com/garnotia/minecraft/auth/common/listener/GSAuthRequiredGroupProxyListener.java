/*
 * Proxy-side variant of the required-group listener that mirrors each bypass-permission change
 * into a local map and reports it to the backend server through the communicator. Every add or
 * remove records the new value first, then applies the permission change, then sends the status,
 * and a server switch resends the last recorded value so the new backend learns it.
 */
package com.garnotia.minecraft.auth.common.listener;

import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.permissions.IPermissionAdapter;
import com.garnotia.minecraft.auth.common.platform.proxy.BackendServerCommunicator;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.HashMap;
import java.util.Map;

public class GSAuthRequiredGroupProxyListener extends GSAuthRequiredGroupServerListener
{
    private final BackendServerCommunicator communicator;
    /**
     * Last status per identity; identities never recorded are sent as false.
     */
    protected final Map<UserIdentity, Boolean> requiredSetNow;
    
    public GSAuthRequiredGroupProxyListener(final IServer server, final IProfileService profileService, final IPermissionAdapter permAdapter, final IGSAuthRequiredCache requiredCache, final BackendServerCommunicator communicator) {
        super(server, profileService, permAdapter, requiredCache);
        this.requiredSetNow = new HashMap<UserIdentity, Boolean>();
        this.communicator = communicator;
    }
    
    public void onServerSwitch(final UserIdentity identity) {
        this.sendRequiredToServer(identity);
    }
    
    @Override
    protected void removeRequiredBypassPerms(final UserIdentity identity) {
        synchronized (this.requiredSetNow) {
            this.requiredSetNow.put(identity, false);
        }
        super.removeRequiredBypassPerms(identity);
        this.sendRequiredToServer(identity);
    }
    
    @Override
    protected void addRequiredBypassPerms(final UserIdentity identity) {
        synchronized (this.requiredSetNow) {
            this.requiredSetNow.put(identity, true);
        }
        super.addRequiredBypassPerms(identity);
        this.sendRequiredToServer(identity);
    }
    
    private void sendRequiredToServer(final UserIdentity identity) {
        // Reading and sending under the same lock keeps the sent value from racing a concurrent
        // update.
        synchronized (this.requiredSetNow) {
            this.communicator.sendRequiredStatus(identity, this.requiredSetNow.getOrDefault(identity, false));
        }
    }
}
