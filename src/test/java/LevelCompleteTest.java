/*
 * Plays level 1 through by placing the player at each cell and then the door. It checks that the
 * hero carries him off and the level-complete screen shows. It also checks that level 2 is
 * unlocked in DMMAX, in level select, and after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelCompleteTest {

	@Test
	public void theDoorWithAllCellsLetsTheHeroCarryThePlayerOffAndUnlocksTheNextLevel() {
		final MainCanvas game = Host.play(1);
		Host.moveTo(90, 351); // at the first cell
		Host.waitFor("the first cell", () -> game.player.cellsCollected == 1);
		Host.moveTo(236, 223); // at the last cell, on the upper platform
		Host.waitFor("the go-to-door message", () -> game.state == MainCanvas.MESSAGE);
		Host.press(Host.RIGHT_SOFT);

		Host.moveTo(840, 351);
		final Enemy hero = MainCanvas.level.hero;
		final short heroX = hero.x;
		Host.press(Host.RIGHT); // into the door
		// Entering the door with both cells sets the hero moving right and stops play; once the
		// level-complete screen shows, the hero is frozen again.
		Host.waitFor("the hero to set off", () -> !hero.frozen && hero.x > heroX);
		assertFalse(game.gameActive);
		Host.waitFor("the player to be carried off", () -> !game.player.active);
		Host.waitFor("the level-complete screen", () -> game.state == MainCanvas.LEVELCOMPLETED);
		assertTrue(hero.frozen);
		Host.waitFor("the next level's number", () -> MainCanvas.lastText != null
				&& MainCanvas.lastText.endsWith("next level: 2"));

		Host.press(Host.SELECT);
		assertEquals(2, game.levelNumber);
		assertEquals(2, MainCanvas.levelCount);
		assertEquals(2, Level.loadRecord("DMMAX", 1)[0]);
		Host.waitFor("level 2's hint screen", () -> game.gameActive);
		assertEquals(2, MainCanvas.level.levelIndex);
		assertEquals(0, game.player.cellsCollected);

		// Level select offers level 2 now, and after a restart too.
		Host.press(Host.SELECT);
		Host.menu();
		Host.select(0);
		Host.waitFor("two levels offered", () -> "press a key from 1 to 2^".equals(MainCanvas.lastText));
		Host.press(Host.RIGHT_SOFT);
		// levelCount is forced to 5, so the new canvas passes only by reading the 2 back from the
		// DMMAX record.
		MainCanvas.levelCount = 5;
		new MainCanvas(GameMIDlet.instance);
		assertEquals(2, MainCanvas.levelCount);
	}
}
