// Stand-in for the Velocity API's com.velocitypowered.api.permission.PermissionSubject (called members only).
package com.velocitypowered.api.permission;

public interface PermissionSubject {
	boolean hasPermission(String permission);
}
