// Stand-in for the Velocity API's com.velocitypowered.api.event.player.PlayerChatEvent: a chat line a player sends; denied() drops it.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

/**
 * Velocity's ChatResult can also replace the message and its event rejects nulls; here results
 * only allow or deny, and nulls are stored.
 */
public final class PlayerChatEvent implements ResultedEvent<PlayerChatEvent.ChatResult> {
	private final Player player;
	private final String message;
	private ChatResult result = ChatResult.allowed();

	public PlayerChatEvent(Player player, String message) {
		this.player = player;
		this.message = message;
	}

	public Player getPlayer() {
		return player;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public ChatResult getResult() {
		return result;
	}

	@Override
	public void setResult(ChatResult result) {
		this.result = result;
	}

	public static final class ChatResult implements ResultedEvent.Result {
		private static final ChatResult ALLOWED = new ChatResult(true);
		private static final ChatResult DENIED = new ChatResult(false);

		private final boolean allowed;

		private ChatResult(boolean allowed) {
			this.allowed = allowed;
		}

		public static ChatResult allowed() {
			return ALLOWED;
		}

		public static ChatResult denied() {
			return DENIED;
		}

		@Override
		public boolean isAllowed() {
			return allowed;
		}
	}
}
