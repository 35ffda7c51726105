import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Play on level 1: the player's moves, the tiles and the moving parts they rest on. */
public class PlayTest {
	static final int STANDING = 351; // the player's y on the floor of level 1

	@Test
	public void thePlayerWalksRightAndTheCameraFollows() {
		final MainCanvas game = Host.play(1);
		assertEquals(0, Level.cameraX);
		Host.press(Host.RIGHT);
		// One press of RIGHT sets a walk speed of 9.
		assertEquals(9, game.player.moveX);
		Host.waitFor("the walk to pass the middle of the screen", () -> game.player.x > 150);
		Host.waitFor("the camera to follow", () -> Level.cameraX > 0);
		assertEquals(STANDING, game.player.y);
	}

	@Test
	public void conveyorLadderAndPlatformMoveThePlayer() {
		MainCanvas game = Host.pausedLevel(1);
		Player2 player = game.player;

		player.x = 228; // on the conveyor, which runs at its tile type's speed
		player.y = STANDING;
		// Two frames let the conveyor's speed take hold on moveX.
		Host.step(2);
		assertEquals(TileMap.tileTypes[8].baseSpeed, player.moveX);
		int x = player.x;
		Host.step(1);
		// One frame on the conveyor carries him 4 pixels.
		assertEquals(x + 4, player.x);

		player.x = 132; // at the foot of the ladder: up climbs it to the top
		player.moveX = 0;
		// One frame first settles him at the ladder, before UP is pressed.
		Host.step(1);
		player.button(Canvas.UP);
		Host.step(3);
		assertTrue(player.onPole);
		// He climbs 8 pixels a frame: 3 frames take him 24 up.
		assertEquals(STANDING - 24, player.y);
		Host.step(30);
		assertEquals(207, player.y);
		assertFalse(player.airborne);

		Platform platform = (Platform) MainCanvas.level.platforms.elementAt(0);
		player.x = (short) (platform.x + 6); // dropped onto the moving platform, which carries him
		player.y = 300;
		Host.step(8);
		assertTrue(player.grounded);
		// He stands with his bottom row on the platform's top, h - 1 above it.
		assertEquals(platform.y - (player.h - 1), player.y);
		x = player.x;
		Host.step(1);
		// The platform carries him by its speed each frame.
		assertEquals(x + platform.speed, player.x);
	}

	@Test
	public void slopeHoldAndDeadlyTiles() {
		MainCanvas game = Host.pausedLevel(1);
		Player2 player = game.player;

		player.x = 744; // onto the slope, which drops half a pixel a pixel
		player.y = STANDING;
		Host.step(1);
		assertEquals(STANDING + 6, player.y);

		player.hitPoints = null; // as for a player whose first walk is down the slope
		player.moveX = 9;
		Host.step(5);
		// 744 + 5 × 9 = 789.
		assertEquals(789, player.x); // on level ground past the slope
		player.moveX = 0;

		player.x = 330; // a jump up into the hold tile, where he hangs in the air
		player.y = STANDING;
		// The player is made invincible here so the patrol passing below cannot cost a life.
		player.invincible = true; // as after a respawn, for the patrol walks below
		Host.step(1);
		player.button(Canvas.UP);
		Host.step(8);
		assertTrue(player.inWarp);
		// In the hold tile his y stays at 333 frame after frame.
		assertEquals(333, player.y);
		Host.step(3);
		assertEquals(333, player.y);

		int lives = Player2.lives;
		player.x = 528; // above the deadly pit
		player.y = STANDING;
		Host.step(3);
		assertFalse(game.gameActive);
		assertEquals(lives - 1, Player2.lives);
	}

	@Test
	public void togglingTilesOpenAndCloseAndCrumblingTilesGiveWayUnderThePlayer() {
		MainCanvas game = Host.pausedLevel(1);
		Graphics g = Image.createImage(GameView.screenWidth, GameView.screenHeight).getGraphics();
		// Tile data is stored column by column: the index is column × TileMap.height + row. Here
		// that is columns 27 and 29, row 24.
		int toggling = 27 * TileMap.height + 24, crumbling = 29 * TileMap.height + 24;

		boolean closed = false, open = false;
		// Tiles toggle as part of painting the level, and 40 paints are enough to see both states.
		for (int i = 0; i < 40; i++) {
			MainCanvas.level.paint(g, game);
			closed |= TileMap.tileData[toggling] == 11;
			open |= TileMap.tileData[toggling] == 0;
		}
		assertTrue(closed && open);

		assertEquals(2, TileMap.tileData[crumbling]);
		game.player.x = 696;
		game.player.y = STANDING;
		// The crumbling tile under him changes from 2 to 0 within 20 paints.
		for (int i = 0; i < 20; i++)
			MainCanvas.level.paint(g, game);
		assertEquals(0, TileMap.tileData[crumbling]);
	}

	@Test
	public void platformsBounceAtTheEndsOfTheirRangeOrWrapToItsStart() {
		Host.pausedLevel(1);
		Platform platform = (Platform) MainCanvas.level.platforms.elementAt(0);
		assertEquals(5, platform.axis);
		platform.x = platform.maxX;
		platform.speed = 2;
		platform.update();
		// At maxX a positive speed turns around.
		assertEquals(-2, platform.speed);
		platform.update();
		assertEquals(platform.maxX, platform.x);

		platform.wrap = 1;
		platform.speed = 2;
		platform.update();
		// With wrap set, the platform jumps back to minX instead of turning.
		assertEquals(platform.minX, platform.x);
	}

	@Test
	public void patrolsTurnWhenTheyPassABound() {
		Host.pausedLevel(1);
		PatrolEnemy patrol = (PatrolEnemy) MainCanvas.level.enemies.elementAt(0);
		assertEquals(1, patrol.axis);
		patrol.x = (short) (patrol.maxBound - 1);
		patrol.direction = 1;
		patrol.frame = 0;
		patrol.update();
		// Turning also flips the frame: 1 going left, 0 going right.
		assertEquals(-1, patrol.direction);
		assertEquals(1, patrol.frame);
		patrol.update();
		assertEquals(patrol.maxBound - 1, patrol.x);

		patrol.x = patrol.minBound;
		patrol.update();
		assertEquals(1, patrol.direction);
		assertEquals(0, patrol.frame);

		// A patrol in the air falls back to its row within 30 updates.
		patrol.y = (short) (patrol.pointA.y - 40); // in the air above its row
		for (int i = 0; i < 30; i++)
			patrol.update();
		assertEquals(patrol.pointA.y, patrol.y);

		// A descent down the vine ends on its row and clears the descending flag.
		patrol.x = 816; // on the vine, three tiles up, in a descent
		patrol.y = (short) (patrol.pointA.y - 48);
		patrol.descending = true;
		for (int i = 0; i < 30; i++)
			patrol.update();
		assertEquals(patrol.pointA.y, patrol.y);
		assertFalse(patrol.descending);
	}

	@Test
	public void animatedTilesStepTheirPhaseOnlyForTheAnimatedTileTypes() {
		Host.pausedLevel(1);
		// Tile type 8 steps its phase every 3 frames and has 2 phases.
		PhaseClock clock = new PhaseClock((short) 0, (short) 0);
		// Three advances of type 8 step its phase once and reset the tick.
		for (int i = 0; i < 3; i++)
			clock.advance((short) 8);
		assertEquals(1, clock.frame);
		assertEquals(0, clock.tick);
		// Type 1 is not animated, so the tick stays at 0.
		clock.advance((short) 1);
		assertEquals(0, clock.tick);
		for (int i = 0; i < 3; i++)
			clock.advance((short) 22);
		assertEquals(0, clock.frame);
		assertTrue(TileMap.animatedTiles.size() > 0);
	}

	@Test
	public void boxesOverlapOnlyWhenTheyShareArea() {
		// The arguments are x, y, width and height for each box. Edges that only touch do not
		// overlap, and a box of zero width overlaps nothing.
		assertTrue(Rect.overlaps(0, 0, 10, 10, 9, 9, 10, 10));
		assertFalse(Rect.overlaps(0, 0, 10, 10, 10, 0, 10, 10));
		assertFalse(Rect.overlaps(0, 0, 10, 10, 0, 10, 10, 10));
		assertTrue(Rect.overlaps(5, 5, 2, 2, 0, 0, 20, 20));
		assertFalse(Rect.overlaps(0, 0, 0, 10, 0, 0, 10, 10));
	}
}
