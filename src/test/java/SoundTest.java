/*
 * Checks through the host harness that the theme plays at start, that every listed sound is a WAV
 * resource, and that the right soft key mutes playback and, pressed again at the main menu,
 * unmutes and restarts the theme.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class SoundTest {

	@Test
	public void theThemePlaysAtStartAndTheMuteKeysStopAndRestartIt() throws Exception {
		final MainCanvas game = Host.game();
		assertEquals("theme", GameView.soundPlayer.currentName);

		// Each registered sound is a WAV resource, as the host's Manager opens it.
		String[] names = { "theme", "laugh", "goodgrief", "pickup" };
		for (int i = 0; i < names.length; i++) {
			// Each entry holds its resource path at index 0 and its MIME type at index 1.
			Object[] fields = (Object[]) GameView.soundPlayer.sounds.get(names[i]);
			assertEquals("audio/x-wav", fields[1]);
			AudioFileFormat format = AudioSystem.getAudioFileFormat(
					new BufferedInputStream(GameMIDlet.class.getResourceAsStream((String) fields[0])));
			assertEquals(AudioFileFormat.Type.WAVE, format.getType());
		}

		Host.press(Host.SELECT);
		Host.sleep(500);
		Host.press(Host.RIGHT_SOFT);
		assertEquals(0, SoundPlayer.playEnabled);
		assertEquals("", GameView.soundPlayer.currentName);
		Host.waitFor("main menu", () -> game.state == MainCanvas.MENU);
		// While playEnabled is 0, play starts nothing, so currentName stays empty.
		GameView.soundPlayer.play("pickup");
		assertEquals("", GameView.soundPlayer.currentName);

		Host.press(Host.RIGHT_SOFT);
		assertEquals(1, SoundPlayer.playEnabled);
		assertEquals("theme", GameView.soundPlayer.currentName);
	}
}
