// Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin: a plugin's main class; the server hands it its server, name and data folder through init.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
	private Server server;
	private String name;
	private File dataFolder;
	private Logger logger;

	public JavaPlugin() {
	}

	/**
	 * Called by the server once, before onEnable.
	 */
	public final void init(Server server, String name, File dataFolder, Logger logger) {
		this.server = server;
		this.name = name;
		this.dataFolder = dataFolder;
		this.logger = logger;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public Server getServer() {
		return server;
	}

	@Override
	public String getName() {
		return name;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public Logger getLogger() {
		return logger;
	}

	/**
	 * A file from the plugin's jar, or null when the jar has none under that path.
	 */
	public InputStream getResource(String filename) {
		return getClass().getClassLoader().getResourceAsStream(filename);
	}
}
