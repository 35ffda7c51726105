/*
 * Follows level 1 from the level-select key through loading to the hint screen, whose text names
 * its 2 cells, and checks that any key, here UP, starts play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LevelStartTest {

	@Test
	public void loadingThenTheHintScreenThenAKeyPlays() {
		final MainCanvas game = Host.menu();
		Host.select(0);
		assertNull(MainCanvas.level);
		Host.press('1');
		assertEquals(MainCanvas.LEVELLOAD, game.state);
		Host.waitFor("level 1 loaded", () -> game.gameActive);
		assertEquals(2, MainCanvas.level.cellCount);
		Host.waitFor("hint screen", () -> ("2 fuel cells to collect^^^^press any key^^^^"
				+ "use the long jumps: 1 and 3!^").equals(MainCanvas.lastText));

		Host.press(Host.UP);
		assertEquals(MainCanvas.GAMEACTIVE, game.state);
		final long timeout = game.player.timeout;
		// Play is seen running when the player's timeout counts down.
		Host.waitFor("play", () -> game.player.timeout < timeout);
	}
}
