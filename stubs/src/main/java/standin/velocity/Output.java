// Part of the Velocity proxy stand-in: turns what a player or server receives into console lines (and keeps them for tests).
package standin.velocity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import standin.console.Console;

public abstract class Output {
	private static final int SHOWN_PAYLOAD = 300;

	private final String who;
	private final List<String> received = new CopyOnWriteArrayList<>();

	Output(String who) {
		this.who = who;
	}

	/** Every line printed for this receiver, as "<kind>: <text>". */
	public List<String> received() {
		return List.copyOf(received);
	}

	void out(String kind, String text) {
		received.add(kind + ": " + text);
		Console.out(who, kind, text);
	}

	static String plain(Component component) {
		return PlainTextComponentSerializer.plainText().serialize(component);
	}

	/** Channel and UTF-8 payload, long payloads (a QR code) cut short. */
	static String payload(String channel, byte[] data) {
		String text = new String(data, StandardCharsets.UTF_8);
		if (text.length() > SHOWN_PAYLOAD) {
			text = text.substring(0, SHOWN_PAYLOAD) + "... (" + data.length + " bytes)";
		}
		return channel + " " + text;
	}
}
