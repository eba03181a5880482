// Stand-in for the Bukkit server API, which no registry serves.
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class BlockPlaceEvent extends Event {
	public BlockPlaceEvent(Player player) {
		super(player, null);
	}
}
