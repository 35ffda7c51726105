/*
 * Checks that the host destroying the MIDlet mid-level writes the DM record, which is absent
 * before, and that a Level built from that record restores the one cell collected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HostExitTest {

	@Test
	public void theHostEndingTheMidletMidLevelSavesTheLevel() throws Exception {
		final MainCanvas game = Host.play(1);
		Host.press(Host.RIGHT);
		Host.waitFor("the first cell", () -> game.player.cellsCollected == 1);
		assertNull(Level.loadRecord("DM", 1));

		MIDletBridge.getMIDletAccess().destroyApp(true);
		assertTrue(game.stopRequested);
		assertEquals(1, Level.loadRecord("DM", 1)[0]);
		new Level(game, 1, false, true);
		assertEquals(1, game.player.cellsCollected);
	}
}
