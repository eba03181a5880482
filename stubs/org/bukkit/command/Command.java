// Stand-in for the Bukkit server API, which no registry serves.
package org.bukkit.command;

public class Command {
	private final String name;
	
	public Command(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
}
