// Stand-in for the Bukkit server API, which no registry serves.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	private final Server server;
	private final String name;
	private final InetSocketAddress address;
	private final List<String> permissions;
	
	public Player(Server server, String name, String ip, List<String> permissions) {
		this.server = server;
		this.name = name;
		this.address = InetSocketAddress.createUnresolved(ip, 0);
		this.permissions = permissions;
	}
	
	/** Derived from the name, as on an offline-mode server, so it is the same after a restart. */
	public UUID getUniqueId() {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}
	
	public InetSocketAddress getAddress() {
		return address;
	}
	
	public boolean hasPermission(String permission) {
		// Only listed permissions count; Bukkit also applies op status and plugin.yml defaults.
		return permissions.contains(permission);
	}
	
	@Override
	public void sendMessage(String message) {
		server.print("[" + name + "] " + message);
	}
}
