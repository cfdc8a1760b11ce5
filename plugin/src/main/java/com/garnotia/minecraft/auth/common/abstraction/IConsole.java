package com.garnotia.minecraft.auth.common.abstraction;

/**
 * The console holds every permission, so permission checks never deny it.
 */
public interface IConsole extends ISender {

	@Override
	default boolean hasPermission(String perm) {
		return true;// console has all permissions
	}

}
