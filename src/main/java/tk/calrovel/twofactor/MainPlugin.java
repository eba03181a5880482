/*
 * Locks players behind Google Authenticator codes on a Bukkit server until they type a valid code
 * into chat. The join handler decides from permissions, the plugin config entry auth-codes.<uuid>
 * (its secret and last-ip) and the skip-if-ip-matches option whether to lock a player. The chat
 * handler checks typed codes to unlock them or to disable 2FA. The move, block, interact and
 * command handlers cancel actions while a player is locked. Three in-memory UUID lists carry this
 * state, and each handler is synchronized on the plugin because chat events arrive off the main
 * thread.
 */
package tk.calrovel.twofactor;

import com.warrenstrange.googleauth.GoogleAuthenticator;
import com.warrenstrange.googleauth.GoogleAuthenticatorKey;

import java.util.ArrayList;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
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

public final class MainPlugin extends JavaPlugin implements Listener {
	
	/**
	 * In memory only. A UUID leaves this list only after a correct code is typed in chat or a join from last-ip.
	 */
	private ArrayList<UUID> auth_locked;
	/**
	 * UUIDs whose stored last-ip is rewritten to their current address once a correct code is
	 * typed in chat.
	 */
	private ArrayList<UUID> auth_locked_new_ip;
	/**
	 * UUIDs that ran /2fa disable; a correct code typed in chat deletes their whole config entry.
	 */
	private ArrayList<UUID> auth_locked_disable;
	private GoogleAuthenticator gAuth;
	
	/**
	 * Set only in onEnable, so a changed config value takes effect only after the plugin is
	 * enabled again.
	 */
	private boolean skip_2fa_if_ip_matches;
	
	@Override
	public void onEnable() {
		this.auth_locked = new ArrayList<UUID>();
		this.auth_locked_new_ip = new ArrayList<UUID>();
		this.auth_locked_disable = new ArrayList<UUID>();
		this.gAuth = new GoogleAuthenticator();
		
		getServer().getPluginManager().registerEvents(this, this);
		// copyDefaults followed by saveConfig writes any keys from the bundled default config that
		// are missing from the config file on disk.
		getConfig().options().copyDefaults(true);
		saveConfig();
		
		if (getConfig().getBoolean("options.skip-if-ip-matches")) {
			this.skip_2fa_if_ip_matches = true;
		} else {
			this.skip_2fa_if_ip_matches = false;
		}
	}
	
	@SuppressWarnings("deprecation")
	@EventHandler
	public synchronized void onJoin(PlayerJoinEvent e) {
		Player p = e.getPlayer();
		if (p.hasPermission("2fa.force")) {
			if (getConfig().contains("auth-codes." + p.getUniqueId())) {
				if (this.skip_2fa_if_ip_matches) {
					// If last-ip is absent, getString gives null and equals is false, so the
					// player is locked and asked for a code.
					if (p.getAddress().getHostString().equals(getConfig().getString("auth-codes." + p.getUniqueId() + ".last-ip"))) {
						// add calls elsewhere do not check for an existing entry, so removeIf
						// clears every copy of the UUID rather than just the first.
						auth_locked.removeIf(p.getUniqueId()::equals);
						p.sendMessage(ChatColor.GREEN + "Your last IP matches your current IP, so you do not need to enter your 2FA code.");
						return;
					}
					auth_locked.add(p.getUniqueId());
					auth_locked_new_ip.add(p.getUniqueId());
					p.sendMessage(ChatColor.GRAY + "Your last IP does not match your current IP.");
					p.sendMessage(ChatColor.GRAY + "Please enter your 2FA code from Google Authenticator to access the server.");
				} else {
					auth_locked.add(p.getUniqueId());
					p.sendMessage(ChatColor.GRAY + "Please enter your 2FA code from Google Authenticator to access the server.");
				}
			} else {
				auth_locked.add(p.getUniqueId());
				auth_locked_new_ip.add(p.getUniqueId());
				// The secret and current IP are saved before any code is confirmed, so on the next
				// join this player takes the has-entry path instead of getting a fresh secret.
				GoogleAuthenticatorKey gKey = gAuth.createCredentials();
				getConfig().set("auth-codes." + p.getUniqueId() + ".secret", gKey.getKey());
				getConfig().set("auth-codes." + p.getUniqueId() + ".last-ip", p.getAddress().getHostString());
				saveConfig();
				p.sendMessage(ChatColor.GRAY + "Your account has been forced to use 2FA, which is not set up.");
				p.sendMessage(ChatColor.GRAY + "Your 2FA secret is " + ChatColor.GREEN + gKey.getKey());
				p.sendMessage(ChatColor.GRAY + "Please enter your 2FA secret into Google Authenticator and enter the resulting code into chat.");
			}
		} else if (p.hasPermission("2fa.use")) {
			if (getConfig().contains("auth-codes." + p.getUniqueId())) {
				if (this.skip_2fa_if_ip_matches) {
					if (p.getAddress().getHostString().equals(getConfig().getString("auth-codes." + p.getUniqueId() + ".last-ip"))) {
						auth_locked.removeIf(p.getUniqueId()::equals);
						p.sendMessage(ChatColor.GREEN + "Your last IP matches your current IP, so you do not need to enter your 2FA code.");
						return;
					}
					auth_locked.add(p.getUniqueId());
					auth_locked_new_ip.add(p.getUniqueId());
					p.sendMessage(ChatColor.GRAY + "Your last IP does not match your current IP.");
					p.sendMessage(ChatColor.GRAY + "Please enter your 2FA code from Google Authenticator to access the server.");
				} else {
					auth_locked.add(p.getUniqueId());
					p.sendMessage(ChatColor.GRAY + "Please enter your 2FA code from Google Authenticator to access the server.");
				}
			}
		}
	}
	
	@EventHandler
	public synchronized void onChat(AsyncPlayerChatEvent e) {
		Player p = e.getPlayer();
		if (auth_locked.contains(p.getUniqueId())) {
			String m = e.getMessage();
			int c;
			try {
				c = Integer.parseInt(m);
			} catch (Exception ex) {
				p.sendMessage(ChatColor.RED + "Invalid 2FA code.");
				e.setCancelled(true);
				return;
			}
			
			if (gAuth.authorize(getConfig().getString("auth-codes." + p.getUniqueId() + ".secret"), c)) {
				p.sendMessage(ChatColor.GREEN + "Your 2FA code is correct!");
				e.setCancelled(true);
				auth_locked.removeIf(p.getUniqueId()::equals);
				// Clearing the flag and saving the new last-ip lets a later join from this address
				// skip the code when the IP option is on.
				if (auth_locked_new_ip.contains(p.getUniqueId())) {
					auth_locked_new_ip.remove(p.getUniqueId());
					getConfig().set("auth-codes." + p.getUniqueId() + ".last-ip", p.getAddress().getHostString());
					saveConfig();
				}
			} else {
				p.sendMessage(ChatColor.RED + "Invalid 2FA code.");
				e.setCancelled(true);
			}
		} else if (auth_locked_disable.contains(p.getUniqueId())) {
			String m = e.getMessage();
			int c;
			try {
				c = Integer.parseInt(m);
			} catch (Exception ex) {
				p.sendMessage(ChatColor.RED + "Invalid 2FA code.");
				e.setCancelled(true);
				return;
			}
			
			if (gAuth.authorize(getConfig().getString("auth-codes." + p.getUniqueId() + ".secret"), c)) {
				p.sendMessage(ChatColor.GREEN + "You have disabled 2FA!");
				e.setCancelled(true);
				auth_locked_disable.remove(p.getUniqueId());
				// Setting the key to null removes the entire auth-codes.<uuid> section, so later
				// contains checks treat the player as never set up.
				getConfig().set("auth-codes." + p.getUniqueId(), null);
				saveConfig();
			} else {
				p.sendMessage(ChatColor.RED + "Invalid 2FA code.");
				e.setCancelled(true);
			}
		}
	}
	
	@EventHandler
	public synchronized void onMove(PlayerMoveEvent e) {
		// Any player in either lock list stays in place; the block break, block place and interact
		// handlers below use the same check.
		if (auth_locked.contains(e.getPlayer().getUniqueId()) || auth_locked_disable.contains(e.getPlayer().getUniqueId())) {
			e.setCancelled(true);
		}
	}
	
	@EventHandler
	public synchronized void onBlockBreak(BlockBreakEvent e) {
		if (auth_locked.contains(e.getPlayer().getUniqueId()) || auth_locked_disable.contains(e.getPlayer().getUniqueId())) {
			e.setCancelled(true);
		}
	}
	
	@EventHandler
	public synchronized void onBlockPlace(BlockPlaceEvent e) {
		if (auth_locked.contains(e.getPlayer().getUniqueId()) || auth_locked_disable.contains(e.getPlayer().getUniqueId())) {
			e.setCancelled(true);
		}
	}
	
	@EventHandler
	public synchronized void onInteract(PlayerInteractEvent e) {
		if (auth_locked.contains(e.getPlayer().getUniqueId()) || auth_locked_disable.contains(e.getPlayer().getUniqueId())) {
			e.setCancelled(true);
		}
	}
	
	@EventHandler
	public synchronized void onCommandPreprocess(PlayerCommandPreprocessEvent e) {
		Player p = e.getPlayer();
		if (auth_locked.contains(p.getUniqueId()) || auth_locked_disable.contains(p.getUniqueId())) {
			// Only the first word is compared, case-insensitively, so "/2FA setup" passes while
			// any other command is cancelled.
			String cmd = e.getMessage().trim().split(" ")[0];
			if (!cmd.equalsIgnoreCase("/2fa")) {
				p.sendMessage(ChatColor.RED + "Please enter your 2FA code into chat before using commands.");
				e.setCancelled(true);
			}
		}
	}
	
	@Override
	public synchronized boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (command.getName().equals("2fa")) {
			if (!(sender instanceof Player)) {
				sender.sendMessage(ChatColor.RED + "Only players can use this command!");
				return false;
			}
			
			Player p = (Player) sender;
			
			// Any one of the three permissions is enough to get past this check. A player with
			// only 2fa.admin still cannot run setup, which needs 2fa.use.
			if (!p.hasPermission("2fa.use") && !p.hasPermission("2fa.force") && !p.hasPermission("2fa.admin")) {
				p.sendMessage(ChatColor.RED + "You do not have permission to use 2FA!");
				return true;
			}
			
			if (args.length == 0) {
				p.sendMessage(ChatColor.GRAY + "" + ChatColor.BOLD + "Quill's 2FA" + ChatColor.RESET);
				p.sendMessage(ChatColor.GRAY + "Author: Quill");
				p.sendMessage(ChatColor.GRAY + "Version: 1.0");
				return true;
			}
			
			// Subcommand names are matched case-sensitively, so "Disable" falls through to the
			// invalid-option message.
			if (args[0].equals("disable")) {
				if (!getConfig().contains("auth-codes." + p.getUniqueId())) {
					p.sendMessage(ChatColor.RED + "You must setup 2FA!");
					return true;
				}
				
				if (!p.hasPermission("2fa.force")) {
					// Avoid duplicate entries, which would keep the player locked after disabling
					if (!auth_locked_disable.contains(p.getUniqueId())) {
						auth_locked_disable.add(p.getUniqueId());
					}
					p.sendMessage(ChatColor.GRAY + "Type in your 2FA code into chat to disable 2FA!");
					return true;
				} else {
					p.sendMessage(ChatColor.RED + "You have been forced to use 2FA, so you cannot disable it.");
				}
				// Reached only by forced players, who get the refusal above plus Bukkit's usage
				// text.
				return false;
			} else if (args[0].equals("setup")) {
				if (getConfig().contains("auth-codes." + p.getUniqueId())) {
					p.sendMessage(ChatColor.RED + "You have already setup 2FA!");
					return true;
				}
				
				if (p.hasPermission("2fa.use")) {
					// The player is locked right away and can only move, build or use other
					// commands after typing a code generated from the secret shown below.
					auth_locked.add(p.getUniqueId());
					auth_locked_new_ip.add(p.getUniqueId());
					GoogleAuthenticatorKey gKey = gAuth.createCredentials();
					getConfig().set("auth-codes." + p.getUniqueId() + ".secret", gKey.getKey());
					getConfig().set("auth-codes." + p.getUniqueId() + ".last-ip", p.getAddress().getHostString());
					saveConfig();
					p.sendMessage(ChatColor.GRAY + "Your 2FA secret is " + ChatColor.GREEN + gKey.getKey());
					p.sendMessage(ChatColor.GRAY + "Please enter your 2FA secret into Google Authenticator and enter the resulting code into chat to enable 2FA.");
				} else {
					p.sendMessage(ChatColor.RED + "You do not have permission to setup 2FA!");
				}
				
				return true;
			} else {
				p.sendMessage(ChatColor.RED + "You did not specify a valid option!");
				return true;
			}
		}
		
		// Commands other than 2fa are not handled by this plugin.
		return false;
	}
	
}
