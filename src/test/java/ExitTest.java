/*
 * Checks that the sixth menu entry shows the legal screen set to return to EXITGAME, and that a
 * key there ends the game loop and the host drops the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitShowsTheLegalScreenThenEndsTheMidlet() {
		final MainCanvas game = Host.menu();
		Host.select(5);
		assertEquals(MainCanvas.LEGAL, game.state);
		assertEquals(MainCanvas.EXITGAME, game.returnState);
		Host.press(Host.SELECT);
		Host.waitFor("the game loop to end", () -> !game.running);
		assertTrue(game.stopRequested);
		Host.waitFor("the host to drop the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance);
	}
}
