/*
 * Takes a life on level 1 in three ways: walking into the first patrol, a hard fall into the
 * closed door, and a lightning strike. Each one drops the lives by one and stops play. The first
 * two follow the lose-life screen to a respawn at the recorded ground point. The first also spends
 * the last life, through game over, back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DyingTest {

	@Test
	public void aLostLifeRespawnsThePlayerSafeAndBlinkingAndTheLastOneEndsTheGame() {
		final MainCanvas game = Host.play(1);
		Host.press(Host.RIGHT); // along the floor, past the first cell, into the patrolling enemy
		Host.waitFor("a life lost", () -> !game.gameActive);
		Host.waitFor("its sound", () -> "goodgrief".equals(GameView.soundPlayer.currentName));
		// Level 1 starts with four lives and the first cell on the way adds one, so four here
		// means one life was lost.
		assertEquals(4, Player2.lives);
		Host.waitFor("the player to fall off", () -> game.state == MainCanvas.LOSELIFE);

		// The ground point is read before SELECT, which puts the player on it and makes him
		// invincible.
		short groundX = Player2.groundX, groundY = Player2.groundY;
		Host.press(Host.SELECT);
		assertEquals(MainCanvas.LEVELLOAD, game.state);
		assertEquals(groundX, game.player.x);
		assertEquals(groundY, game.player.y);
		assertTrue(game.player.invincible);
		Host.press(Host.SELECT);
		Host.waitFor("the blinking to start", () -> game.player.blinkTimer < 100);
		Host.waitFor("the safe time to end", () -> !game.player.invincible);

		// With one life left, the pit ends the game and leaves zero lives.
		Player2.lives = 1; // down to the last life
		Host.moveTo(528, 351); // above the deadly pit
		Host.waitFor("the game-over screen", () -> game.state == MainCanvas.GAMEOVER);
		assertEquals(0, Player2.lives);
		Host.waitFor("the level to be dropped", () -> MainCanvas.level == null);
		assertEquals("laugh", GameView.soundPlayer.currentName);
		Host.press(Host.SELECT);
		// SELECT keeps the game-over screen; the right softkey stops the laugh and returns to the
		// menu.
		assertEquals(MainCanvas.GAMEOVER, game.state);
		Host.press(Host.RIGHT_SOFT);
		assertEquals("", GameView.soundPlayer.currentName); // the laugh stops
		Host.waitFor("main menu", () -> game.state == MainCanvas.MENU);
	}

	@Test
	public void landingSetsTheRespawnPointAndAFallIntoTheClosedDoorLandsHard() {
		final MainCanvas game = Host.pausedLevel(1);
		Player2 player = game.player;
		player.x = 180; // a short drop to the floor
		player.y = 300;
		Host.step(12);
		assertFalse(player.airborne);
		assertEquals(player.y + 32, 382, 1);
		// The recorded ground x is 192 + 12 less halfW, not the 180 he was dropped at, and the
		// ground y is where he came to rest.
		assertEquals(192 + 12 - Player2.halfW, Player2.groundX);
		assertEquals(player.y, Player2.groundY);
		short groundY = player.y;

		int lives = Player2.lives;
		player.x = 876; // down from under the ledge into the door, its cells not yet collected
		player.y = 272;
		// Frames are stepped one at a time, at most 30, so stepping stops on the frame in which
		// the fall ends play.
		for (int i = 0; i < 30 && game.gameActive; i++)
			Host.step(1);
		assertFalse(game.gameActive);
		assertEquals(lives - 1, Player2.lives);

		Host.press(Host.LEFT_SOFT);
		Host.waitFor("the lose-life screen", () -> game.state == MainCanvas.LOSELIFE);
		Host.press(Host.SELECT);
		assertEquals(192 + 12 - Player2.halfW, game.player.x);
		assertEquals(groundY, game.player.y);
		Host.press(Host.SELECT);
	}

	@Test
	public void aLightningStrikeCostsOneLife() {
		final MainCanvas game = Host.pausedLevel(1);
		LightningEnemy lightning = (LightningEnemy) MainCanvas.level.lightningEnemies.elementAt(0);
		game.player.x = 450; // under the bolt
		game.player.y = 351;
		game.player.invincible = false;
		lightning.flashing = true;
		int lives = Player2.lives;
		Level.cameraX = 400; // the bolt on screen
		Level.cameraY = 208;
		Image screen = Image.createImage(GameView.screenWidth, GameView.screenHeight);
		Graphics g = screen.getGraphics();
		lightning.render(g);
		lightning.render(g);
		assertEquals(lives - 1, Player2.lives);
		assertFalse(game.gameActive);

		// The bolt is drawn down the column where it strikes.
		int[] pixel = new int[1];
		// Subtracting the camera turns level coordinates into image coordinates; 8 pixels above
		// the bolt's reach, in its centre column, the image must no longer be white.
		screen.getRGB(pixel, 0, 1, lightning.centerX - Level.cameraX, lightning.reach - Level.cameraY - 8, 1, 1);
		assertTrue((pixel[0] & 0xFFFFFF) != 0xFFFFFF);
	}
}
