/*
 * Covers the ways into and out of the paused state: the right softkey, the host hiding the canvas,
 * and pauseApp, with the right softkey from pause saving the level to DM. The second test saves
 * changed level state and reads it back into a new Level.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

	@Test
	public void pauseResumesOrSavesTheLevelForContinue() {
		final MainCanvas game = Host.play(1);
		Host.press(Host.RIGHT);
		Host.waitFor("the first cell", () -> game.player.cellsCollected == 1);

		Host.pause();
		assertEquals(MainCanvas.GAMEPAUSED, game.state);
		// Hidden and shown again, as by a call, the game stays paused.
		Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
		display.setCurrent(new Form(""));
		display.setCurrent(game);
		Host.sleep(250);
		assertEquals(MainCanvas.GAMEPAUSED, game.state);
		// An unchanged x after 300 ms shows that no frames ran; UP is ignored, and the left
		// softkey resumes.
		final short x = game.player.x;
		Host.sleep(300);
		assertEquals(x, game.player.x);
		Host.press(Host.UP);
		assertEquals(MainCanvas.GAMEPAUSED, game.state);
		Host.press(Host.LEFT_SOFT);
		Host.waitFor("play to go on", () -> game.player.x != x);

		// The host hiding the canvas pauses, showing it again resumes; its pauseApp pauses too.
		display.setCurrent(new Form(""));
		Host.waitFor("paused while hidden", () -> game.state == MainCanvas.GAMEPAUSED);
		display.setCurrent(game);
		Host.waitFor("shown again", () -> game.state == MainCanvas.GAMEACTIVE);
		// pauseApp pauses at once, since the assert follows it with no wait.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(MainCanvas.GAMEPAUSED, game.state);
		Host.sleep(250);

		PatrolEnemy patrol = (PatrolEnemy) MainCanvas.level.enemies.elementAt(0);
		// The patrol position and the ground point are taken before saving, to compare with what
		// Continue loads.
		short patrolX = patrol.x, groundX = Player2.groundX;
		Host.press(Host.RIGHT_SOFT);
		Host.waitFor("main menu", () -> game.state == MainCanvas.MENU);
		assertEquals(1, Level.loadRecord("DM", 1)[0]);

		Host.select(1);
		Host.waitFor("the saved level", () -> game.gameActive);
		assertEquals(1, game.levelNumber);
		assertEquals(1, game.player.cellsCollected);
		// Continue puts the player at the saved ground x and keeps two of the three effects, the
		// first cell being gone.
		assertEquals(groundX, game.player.x);
		assertEquals(2, MainCanvas.level.effects.size());
		assertEquals(patrolX, ((PatrolEnemy) MainCanvas.level.enemies.elementAt(0)).x);
	}

	@Test
	public void theSaveRecordReadsBackIntoTheSameState() {
		final MainCanvas game = Host.pausedLevel(1);
		Level level = MainCanvas.level;
		PatrolEnemy patrol = (PatrolEnemy) level.enemies.elementAt(0);
		patrol.x = 350;
		patrol.direction = -1;
		Platform platform = (Platform) level.platforms.elementAt(0);
		platform.x = 500;
		platform.speed = -2;
		level.effects.removeElementAt(0);
		game.player.cellsCollected = 1;
		Player2.groundX = 100;
		// The patrol, platform, effects, cells and ground x changed above are written here, then
		// read back by a new Level.
		level.save();

		Level loaded = new Level(game, 1, false, true);
		assertEquals(2, loaded.cellCount);
		assertEquals(1, game.player.cellsCollected);
		// The player comes back at groundX, which is 100.
		assertEquals(100, game.player.x);
		PatrolEnemy loadedPatrol = (PatrolEnemy) loaded.enemies.elementAt(0);
		assertEquals(350, loadedPatrol.x);
		assertEquals(-1, loadedPatrol.direction);
		// minBound was left unchanged, so this checks that the patrol's bounds survive the round
		// trip.
		assertEquals(patrol.minBound, loadedPatrol.minBound);
		Platform loadedPlatform = (Platform) loaded.platforms.elementAt(0);
		assertEquals(500, loadedPlatform.x);
		assertEquals(-2, loadedPlatform.speed);
		assertEquals(level.effects.size(), loaded.effects.size());
		assertEquals(((Enemy) level.effects.elementAt(0)).x, ((Enemy) loaded.effects.elementAt(0)).x);
		assertEquals(1, loaded.lightningEnemies.size());
		assertEquals(level.hero.x, loaded.hero.x);
	}
}
