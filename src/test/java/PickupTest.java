/*
 * Walks level 1's pickups in order, the first cell, the key on the ledge and the last cell,
 * checking the effects count, the lives and the message each one shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {

	@Test
	public void cellsAddTheirKindToTheLivesTheKeyAndTheLastCellShowTheirMessages() {
		final MainCanvas game = Host.play(1);
		assertEquals(4, Player2.lives);
		assertEquals(3, MainCanvas.level.effects.size());

		Host.press(Host.RIGHT); // the first cell lies on the way
		Host.waitFor("the first cell", () -> "pickup".equals(GameView.soundPlayer.currentName));
		assertEquals(1, game.player.cellsCollected);
		// Each cell adds to the lives: 4 at the start, 5 after the first cell, 6 after the last.
		assertEquals(5, Player2.lives);
		assertEquals(2, MainCanvas.level.effects.size());
		assertEquals(MainCanvas.GAMEACTIVE, game.state);

		Host.moveTo(860, 239); // beside the key on the ledge
		Host.waitFor("the key", () -> MainCanvas.level.effects.size() == 1);
		assertEquals(MainCanvas.MESSAGE, game.state);
		assertEquals(MainCanvas.savePenfoldText, game.messageText);
		assertTrue(game.player.haveKey);
		// The key leaves the lives at 5; its message ignores the left softkey, and the right
		// softkey dismisses it.
		assertEquals(5, Player2.lives);
		Host.press(Host.LEFT_SOFT);
		assertEquals(MainCanvas.MESSAGE, game.state);
		Host.press(Host.RIGHT_SOFT);
		assertEquals(MainCanvas.GAMEACTIVE, game.state);

		Host.moveTo(236, 223); // on the upper platform, at the last cell
		Host.waitFor("the last cell", () -> MainCanvas.level.effects.size() == 0);
		assertEquals(MainCanvas.MESSAGE, game.state);
		assertEquals(MainCanvas.goToDoorText, game.messageText);
		assertEquals(2, game.player.cellsCollected);
		assertEquals(6, Player2.lives);
		Host.press(Host.RIGHT_SOFT);
		assertEquals(MainCanvas.GAMEACTIVE, game.state);
	}
}
