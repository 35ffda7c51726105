import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void legalScreenSplashBackdropThenMainMenu() {
		final MainCanvas game = Host.game();
		assertEquals(MainCanvas.LEGAL, game.state);
		assertEquals(1, SoundPlayer.playEnabled);

		// -7 leaves the legal screen and mutes; the splash then gives way by itself after 5 s.
		Host.press(Host.RIGHT_SOFT);
		assertEquals(MainCanvas.SPLASH, game.state);
		assertEquals(0, SoundPlayer.playEnabled);
		// Waiting for the backdrop first checks that it shows between the splash and the menu.
		Host.waitFor("backdrop", () -> game.state == MainCanvas.BACKDROP);
		Host.waitFor("main menu", () -> game.state == MainCanvas.MENU);
		// The menu opens on its main page with the first icon chosen.
		assertEquals(MainCanvas.MENUMAIN, game.subState);
		assertEquals(0, game.iconIndex);
	}
}
