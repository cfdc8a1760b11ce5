// Stand-in for the Velocity API's com.velocitypowered.api.event.ResultedEvent: an event whose handlers may allow or deny it.
package com.velocitypowered.api.event;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public interface ResultedEvent<R extends ResultedEvent.Result> {
	R getResult();

	void setResult(R result);

	interface Result {
		boolean isAllowed();
	}

	final class ComponentResult implements Result {
		private static final ComponentResult ALLOWED = new ComponentResult(true, null);

		private final boolean allowed;
		private final Component reason;

		private ComponentResult(boolean allowed, Component reason) {
			this.allowed = allowed;
			this.reason = reason;
		}

		public static ComponentResult allowed() {
			return ALLOWED;
		}

		/**
		 * A null reason is accepted in this stub, while Velocity rejects it with a
		 * NullPointerException.
		 */
		public static ComponentResult denied(Component reason) {
			return new ComponentResult(false, reason);
		}

		@Override
		public boolean isAllowed() {
			return allowed;
		}

		public Optional<Component> getReasonComponent() {
			return Optional.ofNullable(reason);
		}
	}
}
