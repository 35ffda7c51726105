import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameCompleteTest {

	@Test
	public void finishingTheNinthLevelShowsTheGameCompleteScreensThenTheMenu() {
		final MainCanvas game = Host.menu();
		Host.select(2);
		// The star list on the help screen starts level 8 directly. Finishing it leads on to level
		// 9, the last one.
		Host.press(Host.STAR);
		Host.press('8'); // level 8 from the list of all levels
		finish(game);
		assertEquals(8, game.levelNumber);
		Host.press(Host.SELECT);
		finish(game);
		assertEquals(9, game.levelNumber);

		// After the ninth level, the key leads to the game-complete screens instead of another
		// hint screen.
		Host.press(Host.SELECT);
		assertEquals(MainCanvas.GAMECOMPLETE, game.state);
		// The game-complete screens move on by themselves, so this waits for the second text to
		// appear.
		Host.waitFor("the second game-complete screen",
				() -> MainCanvas.gameCompleteMessage2.equals(MainCanvas.lastText));
		assertEquals("laugh", GameView.soundPlayer.currentName);
		Host.press(Host.RIGHT_SOFT);
		Host.waitFor("main menu", () -> game.state == MainCanvas.MENU);
	}

	/** Plays a plain level from its hint screen: walking right picks up both cells on the way to the door. */
	private static void finish(final MainCanvas game) {
		Host.waitFor("the hint screen", () -> game.state == MainCanvas.LEVELLOAD && game.gameActive);
		Host.press(Host.SELECT);
		// One press is enough: the walk keeps going through both cells to the door.
		Host.press(Host.RIGHT);
		Host.waitFor("the go-to-door message", () -> game.state == MainCanvas.MESSAGE);
		Host.press(Host.RIGHT_SOFT);
		Host.waitFor("the level-complete screen", () -> game.state == MainCanvas.LEVELCOMPLETED);
	}
}
