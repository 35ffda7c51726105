import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class Player2 extends Entity  {

	public static int lives;
	boolean haveKey = false;

	// Lateral speed (signed delta each update) and vertical velocity.
	byte moveX = 0, moveY = 0;
	boolean airborne = false;
	boolean inWarp = false;         // set on tile 10; tile probes then use the top point
	boolean grounded = false;
	boolean down = true;
	boolean descending = false;

	// Half the player sprite's width; used to centre the respawn point on a tile.
	public static short halfW = 0;
	// Last position on solid ground, kept with the save state.
	public static short groundX, groundY;
	public int cellsCollected;
	public static boolean steppedOnGrass = false;

	boolean onPole = false, onVine = false, onLadder = false;

	boolean invincible = true;

	long timeout = 2000L;

	// Movement mode set on losing a life or leaving a level, and the per-frame blink counter.
	int mode;
	int blinkTimer;

	byte maxSpeed = 100;

	int idleTicks = 0;

	Point activeArea = new Point(0, 0);

	/**
	 * Stream layout after the Entity fields: lives int, airborne, cellsCollected int,
	 * steppedOnGrass, groundX, groundY; readState relies on this exact order.
	 */
	public final void writeState(DataOutputStream dos) throws IOException {
		super.writeState(dos);
		dos.writeInt(lives);
		dos.writeBoolean(airborne);
		dos.writeInt(cellsCollected);
		dos.writeBoolean(steppedOnGrass);
		dos.writeShort(groundX);
		dos.writeShort(groundY);
	}

	public final void readState(DataInputStream dis, boolean persistent) throws IOException {
		super.readState(dis, persistent);

		// Lives are read before reset() and before the persistent check, so the int is always
		// consumed even when the remaining fields are not.
		int savedLives = dis.readInt();
		// reset() copies the current x and y into groundX and groundY; in a saved game they are
		// then overwritten from the stream.
		reset();

		// When persistent is false the trailing player fields stay unread in the stream, so the
		// caller must not expect them to be consumed.
		if (persistent) {
			lives = savedLives;
			airborne = dis.readBoolean();
			cellsCollected = dis.readInt();
			steppedOnGrass = dis.readBoolean();
			groundX = dis.readShort();
			groundY = dis.readShort();
			// Respawn at the last saved ground point rather than at the raw saved x and y.
			x = groundX;
			y = groundY;
		}
	}


	public Player2(MainCanvas r) {
		super(r);
		lives = 3;
	}

	public final void reset() {
		frame = 0x4;
		frameCount = 0;
		active = true;
		dirIndex = 1;
		// dirIndex 1 selects the middle entry of walkSpeeds, which is 0, so the player starts
		// standing still.
		moveX = walkSpeeds[dirIndex];

		moveY = 0;
		groundX = x;
		groundY = y;
		setFrame(frame);
		alignFrame(frame);

		// halfW comes from the first sprite of frame 4; for a width of 24 it is 12.
		byte i = animation.frames[4][0];
		halfW = (short) (animation.widths[i] / 2);
	}

	public final Rect[] frames() {
		return animation.hitBoxes[frame];
	}

	// Shifts x so the foot-centre of the frame stays in the same world position when frame changes.
	public final void alignFrame(byte alignFrame) {
		int oldLeft = position.x + x;
		setFrame(alignFrame);
		int newLeft = position.x + x;
		// Example: if the foot-centre offset grows from 10 to 14, x drops by 4 so the world foot
		// point is unchanged.
		x -= (newLeft - oldLeft);
	}

	public static final byte[] walkSpeeds = {
		-9, 0, 9
	};
	public int dirIndex = 1;

	public final void button(int i) {
		int mx;
		int my;
		// In a warp the tile is probed at the top point; otherwise one row below the foot, clamped
		// to the last map row.
		if (inWarp) {
			mx = (origin.x + x) / Level.tileWidth;
			my = Math.max(0, (origin.y + y) / Level.tileHeight);
		} else {
			mx = (position.x + x) / Level.tileWidth;
			my = Math.min((position.y + y) / Level.tileHeight + 1, TileMap.height - 1);
		}
		// The map is stored column-major: index = column * height + row.
		int mapIndex = mx * TileMap.height + my;
		byte mode = TileMap.tileData[mapIndex];

		switch (i) {
			// Jump to the right.
			case -1002:
			case Canvas.KEY_NUM3:
				if (!airborne) {
					steppedOnGrass = true;
					airborne = true;
					MainCanvas.climbDown = true;
					// A jump adds -12 to the vertical speed; gravity in update() then adds 2 per
					// frame.
					this.moveY -= 12;
					// walkSpeeds.length - 1 is the rightmost entry, speed +9.
					this.dirIndex = walkSpeeds.length - 1;
					tileFunction(mode, 0, 2);
					MainCanvas.climbUp = false;
				}
				break;

			// Jump to the left.
			case -1001:
			case Canvas.KEY_NUM1:
				if (!airborne) {
					steppedOnGrass = true;
					airborne = true;
					MainCanvas.climbDown = true;
					this.moveY -= 12;
					this.dirIndex = 0;
					tileFunction(mode, 1, 0);
					MainCanvas.climbUp = false;
				}
				break;

			// Jump straight up.
			case Canvas.UP:
				if (!airborne) {
					MainCanvas.climbUp = true;
					airborne = true;
					steppedOnGrass = true;
					this.moveY -= 12;
					MainCanvas.climbDown = false;
				}
				break;

			case Canvas.LEFT:
				tileFunction(mode, 1, 0);
				MainCanvas.climbUp = false;
				MainCanvas.climbDown = false;
				break;

			case Canvas.RIGHT:
				tileFunction(mode, 0, 2);
				MainCanvas.climbUp = false;
				MainCanvas.climbDown = false;
				break;
			case Canvas.DOWN:
				// DOWN is ignored mid-air unless the flag is already clear.
				if (airborne && !steppedOnGrass) break;
				steppedOnGrass = true;
				MainCanvas.climbDown = true;
				this.moveY += 8;
				MainCanvas.climbUp = false;
				break;

			default: break;
		}
		// moveX is always rebuilt from dirIndex, so any key that changed dirIndex takes effect at
		// once.
		moveX = walkSpeeds[dirIndex];
	}

	/**
	 * left is passed to stepDirection(); right is written straight into dirIndex.
	 */
	public final void tileFunction(byte mode, int left, int right) {
		switch (mode) {
			case 0:
				if (grounded) stepDirection(left);
				else dirIndex = right;
				break;

			case 1:
			case 2:
			case 3:
			case 5:
			case 10:
			case 11:
			case 12:
				stepDirection(left);
				break;

			case 4:
				dirIndex = right;
				break;
			default: break;
		}
	}

	// Steps the walk direction one notch to the left (1) or to the right (anything else).
	public final void stepDirection(int left) {
		if (left == 1) {
			if (dirIndex > 0) dirIndex--;
		} else {
			if (dirIndex < walkSpeeds.length - 1) dirIndex++;
		}
	}

	public final void update() {
		// These flags are cleared each frame and set again only by the tile checks below.
		inWarp = false;
		onPole = false;
		onVine = false;
		onLadder = false;

		if (world.gameActive) {

			// Find the tile under the player's foot point.
			int mx = (position.x + x) / Level.tileWidth;
			int my = (position.y + y) / Level.tileHeight;
			int mapIndex = mx * TileMap.height + my;
			byte tileMode = TileMap.tileData[mapIndex];

			// On an empty tile, look one pixel lower.
			if (tileMode == 0) {
				my = (position.y + y + 1) / Level.tileHeight;
			}

			// Step player to the top of solid tiles immediately.
			if (tileMode == 1 || tileMode == 2 || tileMode == 8 || tileMode == 9 || tileMode == 11) {
				// Puts the foot point one pixel above the top of the tile row my.
				y = (short) (my * Level.tileHeight - position.y - 1);
			}

			activeArea.x = x;
			activeArea.y = y;

			// Cut the vertical move short at the first blocking tile it passes through.
			int v = Math.abs(moveY);
			int i = 0, j;
			int s = (origin.x + x) / Level.tileWidth;
			int t = mx * TileMap.height;
			// Walks the move one pixel at a time; with moveY = -6, i runs -1, -2, ... -6 and stops
			// at the first blocking tile. With moveY = 0 the loop does not run and i stays 0.
			for (int c = 1; c <= v; c++) {
				i = c * moveY / v;
				if (moveY > 0) {
					int m = t + (position.y + y + i) / Level.tileHeight;
					j = TileMap.tileData[m];
					if (j == 1 || j == 2 || j == 5 ||
							j == 6 || j == 7 || j == 8 || j == 9)
						break;
				} else {
					// Upward probes use the top point and clamp the row to 0 so a jump near the
					// map top does not index a negative row.
					int m = s * TileMap.height + Math.max(0, (origin.y + (y + i)) / Level.tileHeight);
					if (TileMap.tileData[m] == 1) break;
				}
			}
			// After the loop moveY holds the last step tried, which on a break includes the
			// blocking pixel.
			moveY = (byte) i;

			down = true;
			descending = moveY <= 0;

			// checkMap may call loseLife() and return 0, which is why playing is checked again
			// below.
			j = checkMap(activeArea, x, y + moveY);
			checkTriggers(activeArea, x, y + moveY);
			checkSurroundings(activeArea);

			// Skip the rest if play stopped during the tile checks.
			if (!world.gameActive) return;

			// Move horizontally and update wall-clip position.
			if (activeArea.x == x && moveX != 0 || grounded && moveX != 0) {
				short dx = x;
				// A blocked move stops the player and resets the direction to the middle,
				// zero-speed entry.
				if (!canWalk(x, moveX, activeArea.y, down)) {
					this.dirIndex = 1;
					moveX = 0;
				} else dx += moveX;
				activeArea.x = dx;
			}

			// Set while the player is not moving.
			frozen = (activeArea.y == y && activeArea.x == x) || (grounded && moveX == 0);
			x = activeArea.x;
			y = activeArea.y;
			boolean climbing;
			if (steppedOnGrass) {
				if (!onPole && !onLadder && !onVine) {
					MainCanvas.climbUp = false;
					MainCanvas.climbDown = false;
					climbing = false;
				} else {
					climbing = true;
				}
			} else {
				climbing = false;
			}

			updateFrame(climbing, (byte) j);

			// Align frame to keep foot-centre stable, then re-check which tile is at foot.
			alignFrame(frame);

			mx = (position.x + x) / Level.tileWidth;
			my = (position.y + y) / Level.tileHeight;
			mapIndex = mx * TileMap.height + my;
			tileMode = TileMap.tileData[mapIndex];
			if (tileMode == 0) {
				my = (position.y + y + 1) / Level.tileHeight;
			}
			if (tileMode == 1 || tileMode == 2 || tileMode == 8 ||
				tileMode == 9 || tileMode == 11) {
				y = (short) (my * Level.tileHeight - position.y - 1);
			}

			// Collide with pickups, then with enemies.
			checkEffectCollision(true);
			checkEffectCollision(false);

			// Gravity: add 2px/frame downward up to 100, never below -100.
			moveY += (moveY >= 100 ? 0 : 2);
			moveY = (moveY <= -100 ? (byte) -100 : moveY);
		} else {
			// Not playing: fall freely until below the map.
			if (y > Level.mapRows * Level.tileHeight) {
				// Falling below the map loses the life.
				world.state = MainCanvas.LOSELIFE;
			} else {
				if (world.stopped) {
					moveX = moveY = 0;
				} else {
					x += moveX;
					y += moveY;
					moveY += 2;
				}
			}
		}
	}

	// Picks the animation frame from the movement and the tile under the player.
	public final void updateFrame(boolean climbing, byte tile) {
		if (climbing) {
			if (moveX == 0) {
				if (onVine) {
					frame = 4;
					frameCount = 0;
				} else frame = 0x2;
			}
		} else {
			if (tile == 8) {
				frame = 3;
			} else if (tile == 9) {
				frame = 4;
			} else if (moveX > 0) {
				frame = 0;
			} else if (moveX < 0) {
				frame = 1;
			} else if (frame == 0 && frameCount == 0) {
				idleTicks++;
				if (idleTicks > 10L) {
					frame = 4;
					frameCount = 0;
				}
			} else if (frame == 1 && frameCount == 0) {
				idleTicks++;
				if (idleTicks > 10L) {
					frame = 3;
					frameCount = 0;
				}
			} else if (frame == 0x2) {
				frame = 4;
				frameCount = 0;
			} else {
				idleTicks = 0;
			}
		}
	}

	// Snaps y to top of a moving platform when landing on it.
	public final void snapToPlatformTop(Point p) {
		Platform l = MainCanvas.level.platformAt(position.x + p.x, position.y + y + 1);
		if (l != null) {
			if (!MainCanvas.climbUp) {
				// Uses h to place the player on top of the platform at l.y.
				p.y = (short) (l.y - (h - 1));
				moveY = 0;
				if (l.axis == 5) {
					p.x += l.speed;
				} else {
					if (l.speed == 1) p.y++;
				}
				if (!grounded) {
					dirIndex = 1;
					moveX = walkSpeeds[dirIndex];
				}
				grounded = true;
				airborne = false;
			}
		} else {
			grounded = false;
		}
	}

	// Applies the vertical move against the tile under the player and handles every tile type.
	// Returns the tile mode under the player so update() can choose the right animation.
	public final byte checkMap(Point p, int x, int y) {
		int mx = (position.x + x) / Level.tileWidth;
		int my = (position.y + y) / Level.tileHeight;
		int mapIndex = mx * TileMap.height + my;
		byte tileMode = TileMap.tileData[mapIndex];

		// When falling into a non-empty tile, step back 2px at a time until the tile is passable.
		int maxHeadHit = 4;
		byte mapValue;

		// Only falls of 4 or more pixels into a non-empty tile are shortened, 2 pixels per step,
		// stopping at the first tile of type 0, 4 or 5.
		if (moveY >= maxHeadHit && tileMode != 0) {
			byte i = moveY;
			mx = (position.x + x) / Level.tileWidth;
			int t = mx * TileMap.height;
			while (i >= maxHeadHit) {
				i -= 2;
				my = (position.y + this.y + i) / Level.tileHeight;
				int m = t + my;
				mapValue = TileMap.tileData[m];
				if (mapValue == 0 || mapValue == 4 || mapValue == 5) {
					moveY = i;
					break;
				}
			}
		}

		int m = mx * TileMap.height + my;
		mapValue = TileMap.tileData[m];

		// Any non-empty tile means we're not grounded this frame.
		if (mapValue != 0) {
			grounded = false;
			// Landing this fast is fatal.
			if (moveY > 20) {
				world.loseLife();
				return 0;
			}
		}
		switch (mapValue) {
			case 0:
				p.y += moveY;
				airborne = true;
				if (!descending) {
					snapToPlatformTop(p);
				}
				break;
			case 1:
				touchTile();
				moveY = 0;
				airborne = false;
				onPole = false;
				MainCanvas.climbDown = false;
				// Respawn x is the centre of a 24-pixel column minus halfW; column 3 with halfW 12
				// gives 3*24+12-12 = 72.
				groundX = (short) (mx * 24 + 12 - halfW);
				groundY = this.y;
				break;
			case 2:
				touchTile();
				onPole = false;
				if (moveY < 0) {
					p.y += moveY;
				} else {
					MainCanvas.climbDown = false;
					airborne = false;
					moveY = 0;
				}
				if (mapValue == 2) {
					groundX = (short) (mx * 24 + 12 - halfW);
					groundY = this.y;
				}
				break;
			case 3:
				touchTile();
				airborne = false;
				break;
			case 4:
				onPole = true;
				onPole(p, mx);
				break;
			case 5:
				touchTile();
				onVine = true;
				onPole(p, mx);
				break;
			case 6:
			case 7:
				touchTile();
				if (!descending) {
					down = false;
					int sx = (position.x + x) / Level.tileWidth;
					int sy = (position.y + y) / Level.tileHeight;
					int s = sx * TileMap.height + sy;
					if (TileMap.tileData[s] == 0) {
						sy = (position.y + y + 1) / Level.tileHeight;
					}
					int popUpX = sx * Level.tileWidth;
					int popUpY = sy * Level.tileHeight;
					int offset = position.x + x - popUpX;
					if (mapValue == 6) {
						// Slope tiles: for type 6 the surface drops half a pixel per pixel of
						// offset into the tile; type 7 runs the other way.
						p.y = (short) (popUpY - h + (offset / 2));
					} else {
						p.y = (short) (popUpY - h + ((Level.tileHeight / 2) - (offset / 2)));
					}
					moveY = 0;
					steppedOnGrass = false;
					airborne = false;
				} else {
					p.y += moveY;
				}
				break;
			case 8:
				dirIndex = 1;
				// Conveyor-like tiles replace the walk speed with the tile's own speed.
				moveX = TileMap.tileTypes[mapValue].baseSpeed;
				moveY = 0;
				airborne = false;
				steppedOnGrass = false;
				MainCanvas.climbDown = false;
				break;
			case 9:
				dirIndex = 1;
				moveX = TileMap.tileTypes[mapValue].baseSpeed;
				moveY = 0;
				airborne = false;
				steppedOnGrass = false;
				MainCanvas.climbDown = false;
				break;
			case 11:
				dirIndex = 1;
				moveX = walkSpeeds[dirIndex];
				onPole = false;
				if (moveY < 0) {
					p.y += moveY;
				} else {
					MainCanvas.climbDown = false;
					airborne = false;
					moveY = 0;
				}
				if (mapValue == 2) {
					groundX = (short) (mx * 24 + 12 - halfW);
					groundY = this.y;
				}
				break;
			case 12:
				touchTile();
				moveY = 0;
				airborne = false;
				steppedOnGrass = false;
				world.loseLife();
				break;
			case 13:
				// The exit opens only when the count of cells collected equals the level's count.
				if (cellsCollected == MainCanvas.level.cellCount)
					world.nextAction = MainCanvas.LEVELCOMPLETED;
				break;
			default: break;
		}
		return mapValue;
	}

	// Hook for contact with a solid tile; does nothing.
	public final void touchTile() {
	}

	// Checks the tile at the top point: a ceiling ends the jump, tile 12 costs a life.
	public final void checkTriggers(Point p, int x, int y) {
		int mx = (origin.x + x) / Level.tileWidth;
		int my = Math.max(0, (origin.y + y) / Level.tileHeight);
		int s = mx * TileMap.height + my;
		byte mapValue = TileMap.tileData[s];
		// Hitting a solid ceiling while airborne cancels the jump and keeps y unchanged.
		if (mapValue == 1 && airborne) {
			p.y = this.y;
			airborne = false;
			moveY = 0;
		} else if (mapValue == 12) {
			world.loseLife();
		}
	}

	// Handles ladder tiles and tile 10 at the top point.
	public final void checkSurroundings(Point p) {
		int mx = (origin.x + x) / Level.tileWidth;
		int my = Math.max(0, (origin.y + y) / Level.tileHeight);
		int s = mx * TileMap.height + my;
		byte mapValue = TileMap.tileData[s];
		switch (mapValue) {
			case 4:
			case 5:
				onLadder = true;
				onLadder(p, mx);
				break;
			case 10: // hold the player in place
				// Tile 10 holds the player only while climbDown is false.
				if (!MainCanvas.climbDown) {
					airborne = false;
					p.x = x;
					p.y = y;
					moveY = 0;
					inWarp = true;
				}
				break;
			default: break;
		}
	}

	// Centres the player on column mx and moves it 8px up or down while climbing.
	public final void onPole(Point p, int mx) {
		int x = mx * Level.tileWidth + Level.tileWidth / 2;
		p.x = this.x;
		p.y = this.y;
		// climbUp moves the player 8 pixels up, climbDown 8 pixels down, and both centre it on
		// column mx.
		if (MainCanvas.climbUp) {
			this.dirIndex = 1;
			moveX = 0;
			moveY = 8;
			p.y -= moveY;
			p.x += -(position.x + this.x) + x;
		} else if (MainCanvas.climbDown) {
			this.dirIndex = 1;
			moveX = 0;
			moveY = 8;
			p.y += moveY;
			p.x += -(position.x + this.x) + x;
		} else {
			airborne = false;
			moveY = 0;
		}
	}

	// Like onPole, but keeps the walk direction and speed.
	public final void onLadder(Point p, int mx) {
		int x;

		x = mx * Level.tileWidth + Level.tileWidth / 2;
		p.x = this.x;
		p.y = this.y;
		if (MainCanvas.climbUp) {
			p.y = this.y;
			moveY = 8;
			p.y -= moveY;
			p.x += -(position.x + this.x) + x;
		} else if (MainCanvas.climbDown) {
			p.y = this.y;
			moveY = 8;
			p.y += moveY;
			p.x += -(position.x + this.x) + x;
		} else {
			airborne = false;
			p.y = this.y;
			moveY = 0;
		}
	}

	// Returns false when a solid tile blocks the horizontal move.
	public final boolean canWalk(int baseX, int deltaX, int baseY, boolean includeFoot) {
		Point[] points = getHitPoints(baseX, deltaX, baseY, includeFoot);
		if (points != null) {
			for (int i = 0; i < points.length; i++) {
				Point activePoint = points[i];
				int mapIndex = activePoint.x * TileMap.height + activePoint.y;
				byte mapValue = TileMap.tileData[mapIndex];
				if (mapValue == 1) return false;
				// Returns at the first tile of type 1 or a matching type 13; later points are not
				// checked.
				if (mapValue == 13 && cellsCollected == MainCanvas.level.cellCount) {
					world.nextAction = MainCanvas.LEVELCOMPLETED;
					return true;
				}
			}
		}
		return true;
	}

	// Checks the player's hit boxes against the pickups (loot) or against the enemies.
	public final void checkEffectCollision(boolean loot) {
		if (world.gameActive) {
			Vector targets;

			if (loot) targets = MainCanvas.level.effects;
			else targets = MainCanvas.level.enemies;

			Rect[][] f = animation.hitBoxes;
			// Each player box is tested against every box of every entity in the list; the first
			// hit ends the whole check.
			for (int c = 0; c < f[frame].length; c++) {
				Rect r = f[frame][c];
				int rx1 = r.x + x, ry1 = r.y + y;
				for (int i = 0; i < targets.size(); i++) {
					Entity e = (Entity) targets.elementAt(i);
					Rect[][] ef = e.animation.hitBoxes;
					for (int j = 0; j < ef[e.frame].length; j++) {
						Rect re = ef[e.frame][j];
						if (Rect.overlaps(
							rx1, ry1, r.w, r.h,
							re.x + e.x, re.y + e.y, re.w, re.h)) {

							if (loot) {
								Enemy effect = (Enemy) e;
								// Pickups only count once marked defeated; other overlapping loot
								// is skipped.
								if (effect.defeated) {

									if (effect.type == 4) {

										cellsCollected += 1;

										if (MainCanvas.level.cellCount == cellsCollected) {

											world.messageText = MainCanvas.goToDoorText;
											world.state = MainCanvas.MESSAGE;
										}
									} else if (effect.type == 5) {

										// Key
										haveKey = true;
										world.messageText = MainCanvas.savePenfoldText;
										world.state = MainCanvas.MESSAGE;
									}

									// A negative kind costs a life unless invincible; otherwise
									// kind is added to the lives.
									if (effect.kind < 0) {
										if (!world.player.invincible)
											world.loseLife();
									} else {
										lives += effect.kind;
									}

									// Removing the element while iterating is fine here because
									// the method returns right after.
									targets.removeElementAt(i);

									GameView.soundPlayer.play("pickup");
									return;
								}
							} else {
								// Enemy effect
								PatrolEnemy effect = (PatrolEnemy) e;
								if (effect.kind < 0) {
									// Type 7 with the key pauses the game instead of costing a
									// life.
									if (effect.type == 7 && haveKey) {
										world.pauseGame();
									} else if (!world.player.invincible)
										world.loseLife();
								} else {
									lives += effect.kind;
									GameView.soundPlayer.play("pickup");
								}
								return;
							}
						}
					}
				}
			}
		}
	}
}
