// Stand-in for the Velocity proxy console as a command source: holds every permission and prints what it is sent.
package standin.velocity;

import com.velocitypowered.api.proxy.ConsoleCommandSource;

import net.kyori.adventure.text.Component;

public final class StandInConsoleSource extends Output implements ConsoleCommandSource {
	StandInConsoleSource() {
		super("console");
	}

	@Override
	public boolean hasPermission(String permission) {
		return true;
	}

	@Override
	public void sendMessage(Component message) {
		out("chat", plain(message));
	}
}
