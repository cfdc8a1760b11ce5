// Stand-in for ProtocolLib's com.comphenix.protocol.wrappers.WrappedChatComponent: chat text for packets, one component per line of legacy (section-sign) text.
package com.comphenix.protocol.wrappers;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class WrappedChatComponent {
	private final Component handle;

	private WrappedChatComponent(Component handle) {
		this.handle = handle;
	}

	public static WrappedChatComponent[] fromChatMessage(String message) {
		String[] lines = message.split("\n");
		WrappedChatComponent[] result = new WrappedChatComponent[lines.length];
		for (int i = 0; i < lines.length; i++) {
			result[i] = new WrappedChatComponent(LegacyComponentSerializer.legacySection().deserialize(lines[i]));
		}
		return result;
	}

	public Object getHandle() {
		return handle;
	}
}
