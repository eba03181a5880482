/*
 * Drives the TwoFactor plugin through the Bukkit stub server, checking what players see and
 * whether their actions are cancelled. Each test builds a Server on a fresh temporary folder,
 * which loads the plugin and runs onEnable. Building another Server on the same folder stands for
 * a restart, with the saved config carried over. Assertions read server.out, the colour-stripped
 * lines printed so far. Codes come from GoogleAuthenticator, using the secret read back from the
 * output.
 */
package tk.calrovel.twofactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainPluginTest {
	/**
	 * The four action names that Server.act turns into events.
	 */
	private static final String[] ACTIONS = { "move", "break", "place", "interact" };
	
	/**
	 * JUnit makes a new folder for each test, so a config saved by one test never reaches another.
	 */
	@TempDir
	File dir;
	private Server server;
	
	@BeforeEach
	void start() throws Exception {
		server = new Server(dir);
	}
	
	private Path config() {
		return dir.toPath().resolve("plugins/TwoFactor/config.yml");
	}
	
	private void assertLast(String line) {
		// The newest line is the last one, which is the reply to the latest chat, command or join.
		assertEquals(line, server.out.get(server.out.size() - 1));
	}
	
	/** The secret in the line before the last, where setup and enrolment show it. */
	private String secret() {
		// Setup and forced enrolment print the secret line and then one more line, so it sits
		// second from last; the secret is the text after its last space.
		String line = server.out.get(server.out.size() - 2);
		return line.substring(line.lastIndexOf(' ') + 1);
	}
	
	private static String code(String secret) {
		// Computes the code for the current time step from the secret.
		return String.valueOf(new GoogleAuthenticator().getTotpPassword(secret));
	}
	
	private String setup() {
		server.join("alice", "127.0.0.1", "2fa.use");
		server.chat("alice", "/2fa setup");
		return secret();
	}
	
	@Test
	void startSavesTheBundledDefault() throws Exception {
		assertTrue(Files.readString(config()).contains("skip-if-ip-matches: false"));
	}
	
	@Test
	void infoOnlyForPlayersWithAPermission() {
		server.join("alice", "127.0.0.1", "2fa.admin");
		server.chat("alice", "/2fa");
		assertLast("[alice] Version: 1.0");
		server.chat("alice", "/2fa foo");
		assertLast("[alice] You did not specify a valid option!");
		server.chat("alice", "/2fa setup");
		assertLast("[alice] You do not have permission to setup 2FA!");
		server.join("bob", "127.0.0.1");
		server.chat("bob", "/2fa");
		assertLast("[bob] You do not have permission to use 2FA!");
		server.console("2fa");
		assertTrue(server.out.contains("[console] Only players can use this command!"));
	}
	
	@Test
	void setupUnlocksOnlyWithTheRightCode() {
		String secret = setup();
		assertTrue(server.act("move", "alice"));
		server.chat("alice", "abc");
		assertLast("[alice] Invalid 2FA code.");
		// Adding one and wrapping at 1000000 gives a different value in the six-digit range, e.g.
		// 999999 becomes 0.
		server.chat("alice", String.valueOf((Integer.parseInt(code(secret)) + 1) % 1000000));
		assertLast("[alice] Invalid 2FA code.");
		server.chat("alice", code(secret));
		assertLast("[alice] Your 2FA code is correct!");
		server.chat("alice", "hello");
		assertLast("<alice> hello");
		server.chat("alice", "/2fa setup");
		assertLast("[alice] You have already setup 2FA!");
	}
	
	@Test
	void joinAfterRestartLocksUntilOneRightCode() throws Exception {
		String secret = setup();
		server.chat("alice", code(secret));
		// Rebuilding on the same folder drops players and in-memory state and keeps only what was
		// saved to disk.
		server = new Server(dir);
		server.join("alice", "127.0.0.1", "2fa.use");
		// A second join must not unlock the player, so the move is still cancelled.
		server.join("alice", "127.0.0.1", "2fa.use");
		assertTrue(server.act("move", "alice"));
		server.chat("alice", code(secret));
		assertFalse(server.act("move", "alice"));
	}
	
	@Test
	void sameIpSkipsTheCodeAndANewIpBecomesLastIp() throws Exception {
		// Written before the Server is rebuilt, so onEnable reads the option as true.
		Files.writeString(config(), "options:\n  skip-if-ip-matches: true\n");
		server = new Server(dir);
		String secret = setup();
		server.chat("alice", code(secret));
		server = new Server(dir);
		server.join("alice", "127.0.0.1", "2fa.use");
		assertFalse(server.act("move", "alice"));
		server.join("alice", "127.0.0.2", "2fa.use");
		assertTrue(server.act("move", "alice"));
		server.chat("alice", code(secret));
		server = new Server(dir);
		server.join("alice", "127.0.0.1", "2fa.use");
		server.join("alice", "127.0.0.2", "2fa.use");
		assertFalse(server.act("move", "alice"));
	}
	
	@Test
	void forcedPlayerIsEnrolledAtJoinAndCannotDisable() {
		server.join("carol", "127.0.0.1", "2fa.force");
		// A forced player gets a secret at join, so it is read without calling setup.
		String secret = secret();
		assertTrue(server.act("move", "carol"));
		server.chat("carol", code(secret));
		assertFalse(server.act("move", "carol"));
		server.chat("carol", "/2fa disable");
		// The usage line follows this message, so it is not the last line.
		assertTrue(server.out.contains("[carol] You have been forced to use 2FA, so you cannot disable it."));
		// The stub prints the usage from plugin.yml when onCommand returns false.
		assertLast("[carol] /2fa [setup|disable]");
	}
	
	@Test
	void lockedPlayerIsFrozen() {
		String secret = setup();
		for (String action : ACTIONS) {
			assertTrue(server.act(action, "alice"), action);
		}
		server.chat("alice", "/spawn");
		assertLast("[alice] Please enter your 2FA code into chat before using commands.");
		server.chat("alice", code(secret));
		for (String action : ACTIONS) {
			assertFalse(server.act(action, "alice"), action);
		}
		server.chat("alice", "/spawn");
		// This reply comes from the stub because plugin.yml does not list spawn, which shows the
		// command was let through.
		assertLast("[alice] Unknown command.");
	}
	
	@Test
	void disableRemovesTheEntryAfterTheRightCode() {
		server.join("alice", "127.0.0.1", "2fa.use");
		server.chat("alice", "/2fa disable");
		assertLast("[alice] You must setup 2FA!");
		String secret = setup();
		server.chat("alice", code(secret));
		server.chat("alice", "/2fa disable");
		// Disable starts a code check, so the player is locked again until a right code.
		assertTrue(server.act("move", "alice"));
		server.chat("alice", "abc");
		assertLast("[alice] Invalid 2FA code.");
		server.chat("alice", code(secret));
		assertLast("[alice] You have disabled 2FA!");
		assertFalse(server.act("move", "alice"));
		server.chat("alice", "/2fa setup");
		// Setup works again after disabling and prints a new secret line.
		assertTrue(server.out.get(server.out.size() - 2).startsWith("[alice] Your 2FA secret is "));
	}
}
