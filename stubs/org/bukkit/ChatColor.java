// Stand-in for the Bukkit server API, which no registry serves.
package org.bukkit;

public enum ChatColor {
	GREEN('a'), GRAY('7'), RED('c'), BOLD('l'), RESET('r');
	
	private final char code;
	
	ChatColor(char code) {
		this.code = code;
	}
	
	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
