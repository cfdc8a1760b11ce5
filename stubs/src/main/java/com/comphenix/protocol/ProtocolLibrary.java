// Stand-in for ProtocolLib's com.comphenix.protocol.ProtocolLibrary: the one ProtocolManager, which the host sets.
package com.comphenix.protocol;

public final class ProtocolLibrary {
	private static ProtocolManager manager;

	private ProtocolLibrary() {
	}

	public static ProtocolManager getProtocolManager() {
		return manager;
	}

	public static void setProtocolManager(ProtocolManager manager) {
		ProtocolLibrary.manager = manager;
	}
}
