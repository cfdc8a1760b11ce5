// Stand-in for the Velocity API's com.velocitypowered.api.event.connection.PluginMessageEvent: a plugin message passing the proxy; handled() stops forwarding.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

/**
 * Velocity's event also carries a target sink and rejects null arguments and results; this stub
 * has no target and stores whatever it is given.
 */
public final class PluginMessageEvent implements ResultedEvent<PluginMessageEvent.ForwardResult> {
	private final ChannelMessageSource source;
	private final ChannelIdentifier identifier;
	private final byte[] data;
	private ForwardResult result = ForwardResult.forward();

	public PluginMessageEvent(ChannelMessageSource source, ChannelIdentifier identifier, byte[] data) {
		this.source = source;
		this.identifier = identifier;
		this.data = data;
	}

	public ChannelMessageSource getSource() {
		return source;
	}

	public ChannelIdentifier getIdentifier() {
		return identifier;
	}

	public byte[] getData() {
		return data.clone();
	}

	@Override
	public ForwardResult getResult() {
		return result;
	}

	@Override
	public void setResult(ForwardResult result) {
		this.result = result;
	}

	public static final class ForwardResult implements ResultedEvent.Result {
		private static final ForwardResult FORWARD = new ForwardResult(true);
		private static final ForwardResult HANDLED = new ForwardResult(false);

		private final boolean forward;

		private ForwardResult(boolean forward) {
			this.forward = forward;
		}

		public static ForwardResult forward() {
			return FORWARD;
		}

		public static ForwardResult handled() {
			return HANDLED;
		}

		@Override
		public boolean isAllowed() {
			return forward;
		}
	}
}
