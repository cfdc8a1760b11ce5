// Stand-in for the LuckPerms plugin's start-up step that hands its API to LuckPermsProvider (whose register method is
// package-private), used by standin.luckperms.LuckPermsStandIn.
package net.luckperms.api;

public final class StandInRegistration {
	private StandInRegistration() {
	}

	public static void register(LuckPerms luckPerms) {
		LuckPermsProvider.register(luckPerms);
	}
}
