import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet in MicroEmulator's headless runner, in this JVM, and presses its keys through
 * the host's event queue. Surefire gives each test class a JVM of its own, so each class starts
 * the MIDlet afresh with empty record stores.
 */
final class Host {
	/**
	 * These are the host's key codes for the soft keys and the arrow keys. STAR is the character
	 * code of '*'.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
			SELECT = -5, STAR = 42;

	interface Condition {
		boolean holds();
	}

	static MainCanvas game() {
		if (GameMIDlet.game == null) {
			// Record stores kept in memory start empty in every JVM. The system class loader puts
			// the MIDlet's statics within the tests' reach.
			Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "GameMIDlet" });
			// The host starts the MIDlet on a thread of its own.
			waitFor("the game loop", () -> GameMIDlet.game != null && GameMIDlet.game.running);
		}
		return GameMIDlet.game;
	}

	/** Presses and releases a key, and returns once the host has handed both to the canvas. */
	static void press(int keyCode) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		final CountDownLatch handled = new CountDownLatch(1);
		// Key events and serial calls go through the same display queue. So once this runnable has
		// run, both key events have been handled.
		display.getDisplay().callSerially(new Runnable() {
			public void run() {
				handled.countDown();
			}
		});
		try {
			// If the key is not handled within 10 seconds, the test fails.
			if (!handled.await(10, TimeUnit.SECONDS))
				fail("key " + keyCode + " was not handled");
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, Condition condition) {
		// This polls every 20 ms for up to 20 seconds. On timeout it reports the state and
		// substate to show where play stopped.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + " in state " + game().state + "/" + game().subState);
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** From a fresh start: a key on the legal screen and on the splash, then the backdrop. */
	static MainCanvas toMenu() {
		final MainCanvas game = game();
		press(SELECT);
		// This gives the splash time to come up before its key is pressed.
		sleep(500);
		press(SELECT);
		waitFor("backdrop", () -> game.state == MainCanvas.BACKDROP);
		waitFor("main menu", () -> game.state == MainCanvas.MENU);
		return game;
	}

	/** The main menu: reached from the start on the first call, else where the last test left it. */
	static MainCanvas menu() {
		final MainCanvas game = game();
		// The legal screen only shows at start-up, so this is the first call in this JVM.
		if (game.state == MainCanvas.LEGAL)
			return toMenu();
		if (game.state == MainCanvas.GAMEACTIVE)
			pause();
		if (game.state == MainCanvas.GAMEPAUSED)
			press(RIGHT_SOFT); // saves the level and goes to the menu
		waitFor("main menu", () -> game.state == MainCanvas.MENU && game.subState == MainCanvas.MENUMAIN);
		return game;
	}

	/** Steps the main menu right to an entry and opens it. */
	static void select(int entry) {
		final MainCanvas game = game();
		// This only ever steps right, relying on the seven entries wrapping around.
		while (game.iconIndex != entry) {
			press(RIGHT);
			// Each step passes through the BACKDROP flash. A key pressed during the flash could be
			// lost, so this waits for MENU.
			waitFor("main menu", () -> game.state == MainCanvas.MENU);
		}
		press(SELECT);
	}

	/** Puts the player somewhere while the game is paused, then plays on. */
	static void moveTo(int x, int y) {
		MainCanvas game = game();
		pause();
		game.player.x = (short) x;
		game.player.y = (short) y;
		press(LEFT_SOFT);
	}

	/** Runs frames of the paused level's update, as the game loop would. */
	static void step(int frames) {
		// Calling update here is only valid while paused; otherwise the game loop would run frames
		// of its own as well.
		for (int i = 0; i < frames; i++)
			MainCanvas.level.update();
	}

	/** A fresh level, paused, so that a test runs its frames itself. */
	static MainCanvas pausedLevel(int levelNumber) {
		MainCanvas game = play(levelNumber);
		pause();
		return game;
	}

	/** Pauses play, and waits out the frame the game loop may be in. */
	static void pause() {
		press(RIGHT_SOFT);
		sleep(250);
	}

	/** Picks a level in level select from the main menu, and plays on from its hint screen. */
	static MainCanvas play(int levelNumber) {
		final MainCanvas game = menu();
		select(0);
		// A single digit key, so only levels 1 to 9 can be picked this way.
		press('0' + levelNumber);
		waitFor("hint screen", () -> game.state == MainCanvas.LEVELLOAD && game.gameActive);
		// The timeout goes down each frame, so any drop shows that play has started.
		final long timeout = game.player.timeout;
		press(SELECT);
		waitFor("a frame of play", () -> game.player.timeout < timeout);
		return game;
	}
}
