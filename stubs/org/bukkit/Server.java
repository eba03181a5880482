// Stand-in for the Bukkit server API, which no registry serves.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads the plugin that plugin.yml names, hands it events and commands; main plays console lines. */
public class Server {
	/** Every line printed, without colour codes. */
	public final List<String> out = new ArrayList<>();
	private final YamlConfiguration description;
	private final JavaPlugin plugin;
	private final List<Listener> listeners = new ArrayList<>();
	private final Map<String, Player> players = new HashMap<>();
	private final CommandSender console = message -> print("[console] " + message);
	
	public Server(File folder) throws ReflectiveOperationException {
		description = YamlConfiguration.load(Server.class.getClassLoader().getResourceAsStream("plugin.yml"));
		plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(folder, "plugins/" + description.getString("name")));
		plugin.onEnable();
	}
	
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.split(" ");
			try {
				switch (words[0]) {
				case "join" -> server.join(words[1], words[2], Arrays.copyOfRange(words, 3, words.length));
				case "chat" -> server.chat(words[1], line.split(" ", 3)[2]);
				case "console" -> server.console(line.substring("console ".length()));
				default -> server.act(words[0], words[1]);
				}
			} catch (RuntimeException e) {
				server.print("Not understood: " + line + " (" + e + ")");
			}
		}
	}
	
	/**
	 * Bukkit returns a separate PluginManager; this stub returns the server itself.
	 */
	public Server getPluginManager() {
		return this;
	}
	
	/**
	 * The plugin argument is ignored here, whereas Bukkit ties listeners to their plugin.
	 */
	public void registerEvents(Listener listener, JavaPlugin plugin) {
		listeners.add(listener);
	}
	
	/** Hands the event to each @EventHandler that takes it; tells whether it ended cancelled. */
	public boolean callEvent(Event event) {
		for (Listener listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		return event.isCancelled();
	}
	
	public void print(String line) {
		line = line.replaceAll("\u00a7.", "");
		out.add(line);
		System.out.println(line);
	}
	
	public void join(String name, String ip, String... permissions) {
		Player player = new Player(this, name, ip, List.of(permissions));
		players.put(name, player);
		callEvent(new PlayerJoinEvent(player));
	}
	
	public void chat(String name, String text) {
		Player player = players.get(name);
		if (text.startsWith("/")) {
			if (!callEvent(new PlayerCommandPreprocessEvent(player, text))) {
				command(player, text.substring(1));
			}
		} else if (!callEvent(new AsyncPlayerChatEvent(player, text))) {
			print("<" + name + "> " + text);
		}
	}
	
	public void console(String line) {
		command(console, line);
	}
	
	private void command(CommandSender sender, String line) {
		String[] words = line.split(" ");
		String path = "commands." + words[0];
		if (!description.contains(path)) {
			sender.sendMessage("Unknown command.");
		} else if (!plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length))) {
			sender.sendMessage(description.getString(path + ".usage").replace("<command>", words[0]));
		}
	}
	
	public boolean act(String action, String name) {
		Player player = players.get(name);
		Event event = switch (action) {
		case "move" -> new PlayerMoveEvent(player);
		case "break" -> new BlockBreakEvent(player);
		case "place" -> new BlockPlaceEvent(player);
		case "interact" -> new PlayerInteractEvent(player);
		default -> throw new IllegalArgumentException("no action " + action);
		};
		boolean cancelled = callEvent(event);
		print(action + " " + name + (cancelled ? ": cancelled" : ": allowed"));
		return cancelled;
	}
}
