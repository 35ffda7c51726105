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
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
			SELECT = -5, STAR = 42;

	interface Condition {
		boolean holds();
	}

	static MainCanvas game() {
		if (GameMIDlet.game == null) {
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
		display.getDisplay().callSerially(new Runnable() {
			public void run() {
				handled.countDown();
			}
		});
		try {
			if (!handled.await(10, TimeUnit.SECONDS))
				fail("key " + keyCode + " was not handled");
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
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
		sleep(500);
		press(SELECT);
		waitFor("backdrop", () -> game.state == MainCanvas.BACKDROP);
		waitFor("main menu", () -> game.state == MainCanvas.MENU);
		return game;
	}

	/** The main menu: reached from the start on the first call, else where the last test left it. */
	static MainCanvas menu() {
		final MainCanvas game = game();
		if (game.state == MainCanvas.LEGAL)
			return toMenu();
		waitFor("main menu", () -> game.state == MainCanvas.MENU && game.subState == MainCanvas.MENUMAIN);
		return game;
	}

	/** Steps the main menu right to an entry and opens it. */
	static void select(int entry) {
		final MainCanvas game = game();
		while (game.iconIndex != entry) {
			press(RIGHT);
			waitFor("main menu", () -> game.state == MainCanvas.MENU);
		}
		press(SELECT);
	}

	/** Picks a level in level select from the main menu, and plays on from its hint screen. */
	static MainCanvas play(int levelNumber) {
		final MainCanvas game = menu();
		select(0);
		press('0' + levelNumber);
		waitFor("hint screen", () -> game.state == MainCanvas.LEVELLOAD && game.gameActive);
		press(SELECT);
		waitFor("play", () -> game.state == MainCanvas.GAMEACTIVE);
		return game;
	}
}
