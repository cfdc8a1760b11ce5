/*
 * Plugin hooks to toggle checks, get the placeholder service, and wrap platform players or senders
 * into the common abstractions.
 */
package com.garnotia.minecraft.auth.common.abstraction;

import com.garnotia.minecraft.auth.common.placeholder.PlaceholderService;

public interface IPlugin {

	void disableChecks();

	void enableChecks();

	PlaceholderService getPlaceholderService();

	<T> IPlayer wrapPlayer(T player);

	<T> ISender wrap(T sender);

}
