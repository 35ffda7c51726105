/*
 * Checks that Continue with nothing saved in the DM store starts level 1 afresh, with three lives,
 * and reaches its hint screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ContinueTest {

	@Test
	public void continueWithNothingSavedStartsLevelOne() {
		final MainCanvas game = Host.menu();
		assertNull(Level.loadRecord("DM", 1));
		Host.select(1);
		assertEquals(MainCanvas.LEVELLOAD, game.state);
		assertEquals(1, game.levelNumber);
		assertEquals(3, Player2.lives);
		Host.waitFor("hint screen", () -> game.gameActive);
		assertEquals(1, MainCanvas.level.levelIndex);
	}
}
