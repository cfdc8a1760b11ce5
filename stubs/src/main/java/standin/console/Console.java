// Stand-in for a host program's console: reads command lines for a Host and prints what players receive.
package standin.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Console {
	private Console() {
	}

	public static synchronized void out(String who, String kind, String text) {
		System.out.println("[" + who + "] " + kind + ": " + text);
		System.out.flush();
	}

	public static void run(Host host, InviteAnswers api, InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			// The limit of 3 keeps the rest whole, so "chat Bob hi there" passes "hi there" as one
			// message.
			String[] p = line.split(" ", 3);
			try {
				if (!handle(host, api, p)) {
					return;
				}
			} catch (RuntimeException e) {
				out("console", "error", e.toString());
			}
		}
		// End of input stops the host here, while a "stop" line stops it inside handle and returns
		// before reaching this.
		host.stop();
	}

	private static boolean handle(Host host, InviteAnswers api, String[] p) {
		String rest = p.length > 2 ? p[2] : "";
		switch (p[0]) {
			case "join" -> host.join(p[1], p.length > 2 ? p[2] : "127.0.0.1");
			case "quit" -> host.quit(p[1]);
			case "chat" -> host.chat(p[1], rest);
			case "cmd" -> host.playerCommand(p[1], rest);
			case "console" -> host.consoleCommand(p.length > 2 ? p[1] + " " + rest : p[1]);
			case "switch" -> host.switchServer(p[1], rest);
			case "tab" -> out(p[1], "tab", String.valueOf(host.tabComplete(p[1].equals("console") ? null : p[1], rest)));
			case "invite" -> {
				String[] a = rest.split(" ");
				out("console", "invite", String.valueOf(api != null && api.acceptInvite(p[1], a[0], a.length > 1 ? a[1] : "")));
			}
			case "approve" -> out("console", "verification", String.valueOf(api != null && api.answerVerification(p[1], true)));
			case "deny" -> out("console", "verification", String.valueOf(api != null && api.answerVerification(p[1], false)));
			case "stop" -> {
				host.stop();
				return false;
			}
			default -> {
				if (!host.extra(String.join(" ", p))) out("console", "error", "unknown line: " + String.join(" ", p));
			}
		}
		return true;
	}
}
