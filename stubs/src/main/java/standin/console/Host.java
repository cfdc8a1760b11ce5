// Stand-in for a host program's player/console surface (BungeeCord, Velocity, Paper): what a console line drives, and the LiteBans plugin a host may have.
package standin.console;

import java.sql.SQLException;
import java.util.List;

import litebans.api.Database;

public interface Host {
	void join(String name, String ip);

	void quit(String name);

	void chat(String name, String message);

	void playerCommand(String name, String commandLine);

	void consoleCommand(String commandLine);

	void switchServer(String name, String server);

	/** The host's tab completion of a partly typed command line (without "/") for a player, or the console when name is null. */
	List<String> tabComplete(String name, String partialLine);

	void stop();

	/** A console line that is not one of the common ones; returns false if this host does not know it either. */
	default boolean extra(String line) {
		return false;
	}

	/** A host with the LiteBans plugin installed: sets up the LiteBans stand-in when -Dstandin.litebans.url names its database. */
	static void setUpLiteBans() {
		String url = System.getProperty("standin.litebans.url");
		if (url == null) return;
		try {
			Database.setup(url);
		} catch (SQLException e) {
			throw new IllegalStateException("cannot set up LiteBans on " + url, e);
		}
	}
}
