/*
 * Reaches each screen by its main-menu index through Host.select: 0 level select, 2 help, 3
 * credits, 4 sound and 6 language. Tests that start a level return through leaveLevel, which
 * leaves it to Host.menu to pause and save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu and the screens it opens; each test starts and ends on the main menu. */
public class MenuTest {

	@Test
	public void leftAndRightCycleTheSevenEntriesThroughTheStaticFlash() {
		final MainCanvas game = Host.menu();
		int first = game.iconIndex;
		// Each RIGHT passes through BACKDROP before MENU, and the index wraps modulo 7; with first
		// at 6, the next index is 0, and seven presses come back to the start.
		for (int i = 1; i <= 7; i++) {
			Host.press(Host.RIGHT);
			assertEquals(MainCanvas.BACKDROP, game.state);
			Host.waitFor("main menu", () -> game.state == MainCanvas.MENU);
			assertEquals((first + i) % 7, game.iconIndex);
		}
		Host.press(Host.LEFT);
		// LEFT goes one step back, to first + 6 mod 7; the RIGHT after it restores the starting
		// entry for the softkey check.
		assertEquals((first + 6) % 7, game.iconIndex);
		Host.waitFor("main menu", () -> game.state == MainCanvas.MENU);
		Host.press(Host.RIGHT);
		Host.waitFor("main menu", () -> game.state == MainCanvas.MENU);

		byte sound = SoundPlayer.playEnabled;
		Host.press(Host.RIGHT_SOFT);
		// playEnabled is 0 or 1, so 1 - sound is its flip, and a second press restores it.
		assertEquals(1 - sound, SoundPlayer.playEnabled);
		Host.press(Host.RIGHT_SOFT);
		assertEquals(sound, SoundPlayer.playEnabled);
	}

	@Test
	public void levelSelectOffersTheUnlockedLevelsOnly() {
		final MainCanvas game = Host.menu();
		Host.select(0);
		assertEquals(MainCanvas.MENULEVEL, game.subState);
		final int unlocked = MainCanvas.levelCount;
		Host.waitFor("unlocked count", () -> ("press a key from 1 to " + unlocked + "^").equals(MainCanvas.lastText));

		// The key one past the unlocked count, such as '2' with one level unlocked, is ignored and
		// the level list stays.
		Host.press('1' + unlocked);
		assertEquals(MainCanvas.MENULEVEL, game.subState);
		Host.press(Host.RIGHT_SOFT);
		assertEquals(MainCanvas.MENUMAIN, game.subState);

		Host.select(0);
		Host.press('1');
		assertEquals(MainCanvas.LEVELLOAD, game.state);
		assertEquals(1, game.levelNumber);
		assertEquals(4, Player2.lives);
		leaveLevel(game);
	}

	@Test
	public void helpPagesAndItsStarListStartsAnyOfTheFirstEightLevels() {
		final MainCanvas game = Host.menu();
		Host.select(2);
		assertEquals(MainCanvas.MENUHELP, game.subState);
		assertTrue(MainCanvas.pageCount > 1);
		Host.press(Host.DOWN);
		assertEquals(1, MainCanvas.scrollPage);

		Host.press(Host.STAR);
		assertEquals(MainCanvas.MENUALLLEVELS, game.subState);
		// '9' is refused and the state stays MENU; '8' then starts level 8 with ten lives.
		Host.press('9');
		assertEquals(MainCanvas.MENU, game.state);
		Host.press('8');
		assertEquals(8, game.levelNumber);
		assertEquals(10, Player2.lives);
		leaveLevel(game);

		Host.select(2);
		Host.press(Host.RIGHT_SOFT);
		assertEquals(MainCanvas.MENUMAIN, game.subState);
	}

	@Test
	public void creditsPageOnAndReturnPastTheLastPage() {
		final MainCanvas game = Host.menu();
		Host.select(3);
		assertEquals(MainCanvas.MENUCREDITS, game.subState);
		assertEquals(2, MainCanvas.pageCount);
		Host.press(Host.DOWN);
		assertEquals(MainCanvas.MENUCREDITS, game.subState);
		assertEquals(1, MainCanvas.scrollPage);
		// DOWN on the second of the two credit pages returns to the main menu.
		Host.press(Host.DOWN);
		assertEquals(MainCanvas.MENUMAIN, game.subState);
	}

	@Test
	public void soundScreenTogglesAndSavesTheSettings() {
		final MainCanvas game = Host.menu();
		Host.select(4);
		assertEquals(MainCanvas.MENUSOUND, game.subState);
		byte sound = SoundPlayer.playEnabled;
		// UP does not toggle sound but SELECT does; the left softkey then leaves and writes
		// levelCount, sound and savedLocale to DMMAX, in that byte order.
		Host.press(Host.UP);
		assertEquals(sound, SoundPlayer.playEnabled);
		Host.press(Host.SELECT);
		assertEquals(1 - sound, SoundPlayer.playEnabled);
		Host.press(Host.LEFT_SOFT);
		assertEquals(MainCanvas.MENUMAIN, game.subState);
		assertArrayEquals(new byte[] { (byte) MainCanvas.levelCount, (byte) (1 - sound), MainCanvas.savedLocale },
				Level.loadRecord("DMMAX", 1));

		Host.select(4);
		// The right softkey toggles the sound back before leaving, so the setting ends as it
		// began.
		Host.press(Host.RIGHT_SOFT);
		Host.press(Host.LEFT_SOFT);
		assertEquals(sound, SoundPlayer.playEnabled);
	}

	@Test
	public void languageScreenLoadsAndSavesTheChosenLocale() {
		final MainCanvas game = Host.menu();
		Host.select(6);
		assertEquals(MainCanvas.MENULANGUAGE, game.subState);
		// LEFT from the first locale wraps to index 5; two RIGHTs then reach index 1, which is
		// saved as byte 2 of DMMAX and changes the labels.
		Host.press(Host.LEFT);
		assertEquals(5, MainCanvas.localeIndex);
		Host.press(Host.RIGHT);
		Host.press(Host.RIGHT);
		Host.press(Host.SELECT);
		assertEquals(MainCanvas.MENUMAIN, game.subState);
		assertEquals("spielen", MainCanvas.overlayMenuLabels[0]);
		assertEquals(1, Level.loadRecord("DMMAX", 1)[2]);

		Host.select(6);
		Host.press(Host.LEFT);
		Host.press(Host.SELECT);
		assertEquals("play", MainCanvas.overlayMenuLabels[0]);
		assertEquals(0, MainCanvas.savedLocale);
	}

	/** From a level's loading or hint screen back to the main menu: play, pause, then exit. */
	private static void leaveLevel(final MainCanvas game) {
		// Waits until loading is done, because SELECT only starts play from the hint screen.
		Host.waitFor("hint screen", () -> game.gameActive);
		Host.press(Host.SELECT);
		Host.menu();
	}
}
