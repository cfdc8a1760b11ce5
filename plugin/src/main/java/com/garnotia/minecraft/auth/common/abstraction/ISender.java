/*
 * Minimal recipient of plain or component messages that can be asked about permissions.
 */
package com.garnotia.minecraft.auth.common.abstraction;

import net.kyori.adventure.text.Component;

public interface ISender {

	void sendMessage(String message);

	void sendMessage(Component message);

	boolean hasPermission(String perm);

}
