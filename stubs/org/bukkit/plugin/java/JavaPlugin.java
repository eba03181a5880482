// Stand-in for the Bukkit server API, which no registry serves.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
	private Server server;
	private File dataFolder;
	private YamlConfiguration config;
	
	/** Called by the server before onEnable. */
	public final void init(Server server, File dataFolder) {
		this.server = server;
		this.dataFolder = dataFolder;
	}
	
	public void onEnable() {
	}
	
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
	
	public Server getServer() {
		return server;
	}
	
	/** The saved config.yml of the data folder, with the bundled config.yml as its defaults. */
	public YamlConfiguration getConfig() {
		if (config == null) {
			File file = new File(dataFolder, "config.yml");
			try (InputStream in = file.exists() ? new FileInputStream(file) : null) {
				config = YamlConfiguration.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			config.setDefaults(YamlConfiguration.load(getClass().getClassLoader().getResourceAsStream("config.yml")));
		}
		return config;
	}
	
	public void saveConfig() {
		getConfig().save(new File(dataFolder, "config.yml"));
	}
}
