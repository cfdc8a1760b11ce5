// Stand-in for a host program's player/console surface (BungeeCord, Velocity, Paper): what a console line drives.
package standin.console;

public interface Host {
	void join(String name, String ip);

	void quit(String name);

	void chat(String name, String message);

	void playerCommand(String name, String commandLine);

	void consoleCommand(String commandLine);

	void switchServer(String name, String server);

	void stop();

	/** A console line that is not one of the common ones; returns false if this host does not know it either. */
	default boolean extra(String line) {
		return false;
	}
}
