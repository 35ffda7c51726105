/*
 * Checks the DMMAX record of level count, sound flag and locale: that menu choices come back in a
 * new MainCanvas, and that saveSetting rewrites one three-byte record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void soundAndLanguageChosenInTheMenusAreReadBackAtTheNextStart() {
		final MainCanvas game = Host.menu();
		Host.select(4);
		Host.press(Host.SELECT);
		Host.press(Host.LEFT_SOFT);
		Host.select(6);
		Host.press(Host.RIGHT);
		Host.press(Host.RIGHT);
		Host.press(Host.SELECT);
		assertEquals(MainCanvas.MENUMAIN, game.subState);

		// A new start: the statics hold their first values again before the canvas reads DMMAX.
		SoundPlayer.playEnabled = 1;
		MainCanvas.savedLocale = -1;
		MainCanvas.localeIndex = 0;
		MainCanvas.levelCount = 5;
		MainCanvas.overlayMenuLabels = null;
		// The new canvas must take sound 0, locale 2 with its labels, and level count 1 from the
		// record, not from the reset statics.
		new MainCanvas(GameMIDlet.instance);
		assertEquals(0, SoundPlayer.playEnabled);
		assertEquals(2, MainCanvas.localeIndex);
		assertEquals("jouer", MainCanvas.overlayMenuLabels[0]);
		assertEquals(1, MainCanvas.levelCount);
	}

	@Test
	public void theSettingsRecordIsOneRecordOfThreeBytes() throws Exception {
		Host.game();
		SoundPlayer.playEnabled = 0;
		MainCanvas.savedLocale = 3;
		Level.saveSetting(4);
		SoundPlayer.playEnabled = 1;
		// The argument is byte 0 and the other two bytes come from the statics at the time of the
		// call, so this gives {7, 1, 3} and replaces the record written by the first call.
		Level.saveSetting(7);
		assertArrayEquals(new byte[] { 7, 1, 3 }, Level.loadRecord("DMMAX", 1));
		RecordStore store = RecordStore.openRecordStore("DMMAX", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		assertNull(Level.loadRecord("none", 1));
	}
}
