/*
 * Adds server-side boolean settings to the proxy configuration. These cover the garnotia-required
 * section, single-server mode, deop on logout, blocking books and signs on mute, and two
 * onboarding options. loadValues reads the parent's keys first, then reads each key here, using
 * the field's current value as its default. The getters expose the results.
 */
package com.garnotia.minecraft.auth.common.configuration;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;

import java.io.File;

import org.spongepowered.configurate.CommentedConfigurationNode;

/**
 * This configuration class loads the gs-auth settings.
 */
public class ServerConfiguration extends ProxyConfiguration {
	/**
	 * These initial values are what getBoolean returns when the matching key is absent.
	 */
	protected boolean gsRequiredAllowMovement = true;
	protected boolean gsRequiredAllowBlockPlace = false;
	protected boolean gsRequiredAllowBlockBreak = false;
	protected boolean gsRequiredAllowInteract = false;
	protected boolean gsRequiredAllowItemPickupAndDrop = false;
	protected boolean gsRequiredInvincible = true;

	protected boolean singleServer = true;
	protected boolean deopOnLogout = true;
	protected boolean blockBooksSignsOnMute = true;

	public ServerConfiguration(File file, ILogger ilogger) {
		super(file, ilogger);
	}

	@Override
	protected void loadValues(CommentedConfigurationNode root) {
		// Parent keys are read first; the onboarding fields at the end are inherited and are
		// reread here from the same root.
		super.loadValues(root);

		try {
			///
			//	gs-required
			///

			gsRequiredAllowMovement =
					root.node("garnotia-required", "gs-required-allow-movement")
							.commentIfAbsent("""
									Set the below to "true" if you want players with garnotia.required.<group> permission
									to be allowed to move, chat, teleport, etc... before they authenticate with GarnoTia.""")
							.getBoolean(gsRequiredAllowMovement);

			// Unlike the movement key, these four keys get no comment written when they are
			// absent.
			gsRequiredAllowBlockPlace = root.node("garnotia-required", "gs-required-allow-blockplace")
					.getBoolean(gsRequiredAllowBlockPlace);

			gsRequiredAllowBlockBreak = root.node("garnotia-required", "gs-required-allow-blockbreak")
					.getBoolean(gsRequiredAllowBlockBreak);

			gsRequiredAllowInteract = root.node("garnotia-required", "gs-required-allow-interact")
					.getBoolean(gsRequiredAllowInteract);

			gsRequiredAllowItemPickupAndDrop = root.node("garnotia-required", "gs-required-allow-item-pickup-and-drop")
					.getBoolean(gsRequiredAllowItemPickupAndDrop);

			// The invincibility flag is read from the key gs-required-allow-invincible, which is
			// the name to use in the file.
			gsRequiredInvincible = root.node("garnotia-required", "gs-required-allow-invincible")
					.getBoolean(gsRequiredInvincible);

			// commentIfAbsent sets its text only when the node has no comment yet, so a comment
			// already present in the file is kept.
			singleServer =
					root.node("single-server")
							.commentIfAbsent("Whether gs-auth should work on a single server on its own (true) or working together with gs-auth on BungeeCord/Waterfall/Velocity network.")
							.getBoolean(singleServer);


			deopOnLogout =
					root.node("deop-on-logout")
							.commentIfAbsent("You can have all players deopped when they log out of the server to improve security.")
							.getBoolean(deopOnLogout);

			blockBooksSignsOnMute =
					root.node("block-books-signs-on-mute")
							.commentIfAbsent("Muted players can not write books or signs either.")
							.getBoolean(blockBooksSignsOnMute);

			// onboardingRoom and onboardAllPlayers are declared in a parent class, and the values
			// they hold before this call serve as their defaults.
			onboardingRoom =
					root.node("onboarding-room")
							.commentIfAbsent("If set to 'true', this will enable the onboarding room.")
							.getBoolean(onboardingRoom);


			onboardAllPlayers =
					root.node("force-onboarding-all-players")
							.commentIfAbsent("If set to 'true', all players will be forced to onboard.")
							.getBoolean(onboardAllPlayers);


		} catch (Exception e) {
			// A failure on any key is printed and skips the remaining keys, which keep their
			// previous values.
			e.printStackTrace();
		}
	}

	/**
	 * Getters return the values from the last loadValues call, or the field defaults if it has not
	 * run.
	 */
	public boolean isGsRequiredAllowMovement() {
		return gsRequiredAllowMovement;
	}

	public boolean isGsRequiredAllowBlockPlace() {
		return gsRequiredAllowBlockPlace;
	}

	public boolean isGsRequiredAllowBlockBreak() {
		return gsRequiredAllowBlockBreak;
	}

	public boolean isGsRequiredAllowInteract() {
		return gsRequiredAllowInteract;
	}

	public boolean isGsRequiredAllowItemPickupAndDrop() {
		return gsRequiredAllowItemPickupAndDrop;
	}

	public boolean isGsRequiredInvincible() {
		return gsRequiredInvincible;
	}

	public boolean isSingleServer() {
		return singleServer;
	}

	public boolean isDeopOnLogout() {
		return deopOnLogout;
	}

	public boolean isBlockBooksSignsOnMute() {
		return blockBooksSignsOnMute;
	}
}
