// Stand-in for the Bukkit server API, which no registry serves.
package org.bukkit.event;

import org.bukkit.entity.Player;

/**
 * Every event here has a player and can be cancelled; in Bukkit, only events that implement
 * Cancellable can be.
 */
public class Event {
	private final Player player;
	private final String message;
	private boolean cancelled;
	
	public Event(Player player, String message) {
		this.player = player;
		this.message = message;
	}
	
	public Player getPlayer() {
		return player;
	}
	
	public String getMessage() {
		return message;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
