import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// Shared base class for every actor: stores position/frozen flag, drives animation, and owns
// per-entity persistence (readState/writeState). Also builds the tile-space probe points
// used for map collision queries.
public class Entity  {
	/**
	 * Each entity holds its own copy of the animation, made in readState.
	 */
	public Animation animation;
	public Point position = new Point(0, 0);
	public Point origin = new Point(0, 0);

	public byte frame;
	int frameCount;
	public boolean frozen = true;

	MainCanvas world;
	boolean dying = false;
	boolean done = false;

	public short type;
	boolean active;
	short activeBorder;
	public short x, y, w, h;
	Point[] hitPoints = null;
	boolean forward = true;

	public Entity(MainCanvas r) {
		world = r;
	}

	// Standard entity serialisation — subclasses override and call super.
	public void writeState(DataOutputStream dos) throws IOException {
		dos.writeShort(type);
		dos.writeShort(x);
		dos.writeShort(y);
		dos.writeShort(w);
		dos.writeShort(h);
		dos.writeShort(activeBorder);
		dos.writeBoolean(active);
		// The animation is saved as its id byte, which readState passes to
		// TileSet.getAnimation.
		dos.writeByte(animation.id);
		dos.writeByte(frame);
		dos.writeInt(frameCount);
	}

	public void readState(DataInputStream dis, boolean persistent) throws IOException {
		type = dis.readShort();
		x = dis.readShort();
		y = dis.readShort();
		w = dis.readShort();
		h = dis.readShort();
		activeBorder = dis.readShort();
		active = dis.readBoolean();

		// Restore the animation by its id.
		byte anim = dis.readByte();
		// If the animation cannot be restored the error is printed and the previous animation is
		// kept.
		try {
			animation = TileSet.getAnimation(anim).copy();
		} catch (Exception e) {
			System.out.println(e);
			System.out.println("Problem reading animation " + anim);
		}
		// frame and frameCount are only read when persistent is set; otherwise those five bytes stay
		// in the stream.
		if (persistent) {
			frame = dis.readByte();
			frameCount = dis.readInt();
		}
		// frameCount is always zeroed, so a read value never survives.
		frameCount = 0;
	}

	// Returns the tile coordinates of the top (even indices) and bottom (odd indices) edge of each
	// hit box, shifted horizontally by dx; the last box is only included when down is set.
	public final Point[] getHitPoints(int baseX, int dx, int baseY, boolean down) {
		Rect[] r = animation.hitBoxes[frame];
		// Two points per box; leaving out the last box when down is false gives 2*(n-1) points.
		int count = 2 * (down ? r.length : r.length - 1);

		// The array is reused, and made anew when a call needs more points than it holds.
		if (hitPoints == null || hitPoints.length < count) {
			hitPoints = new Point[count];
			for (int i = 0; i < count; i++)
				hitPoints[i] = new Point(0, 0);
		}
		for (int i = 0; i < count; i += 2) {
			int j = i / 2;
			int px, py;

			// Moving right probes the right edge of each box; otherwise the left edge.
			if (dx > 0) {
				px = (baseX + dx + r[j].x + r[j].w) / Level.tileWidth;
			} else {
				px = (baseX + dx + r[j].x) / Level.tileWidth;
			}
			py = (baseY + r[j].y) / Level.tileHeight;
			hitPoints[i].x = (short) px;
			hitPoints[i].y = (short) py;

			py = (baseY + r[j].y + r[j].h) / Level.tileHeight;
			hitPoints[i + 1].x = (short) px;
			hitPoints[i + 1].y = (short) py;
		}
		return hitPoints;
	}

	// Sets the foot point (bottom centre of the last hit box) and the top point for a frame.
	public final void setFrame(byte newFrame) {
		// The frame index wraps modulo the number of hit-box sets.
		byte f = (byte) (newFrame % animation.hitBoxes.length);
		Rect[] r = animation.hitBoxes[f];
		Rect last = r[r.length - 1];
		position.x = (short) (last.x + last.w / 2);
		position.y = (short) (last.y + last.h);
		origin.x = position.x;
		origin.y = r[0].y;
	}

	public void update() {
	}

	int counter = 0;

	public void render(Graphics g) {
		int x2 = x - Level.cameraX;
		int y2 = y - Level.cameraY;

		if (animation != null) {
			if (this instanceof Enemy) {
				int mx = x / Level.tileWidth;
				int my = y / Level.tileHeight;
				// s is the tile just below the entity's own tile, which the type 1 and 2 cases
				// overwrite in the map.
				int s = mx * TileMap.height + my + 1;
				int a;

				switch (type) {
					case 1:
						x2 -= Level.tileWidth / 2;      // draw at tile centre
						boolean advance = true;
						if (frameCount == 0) {
							a = 11;
							forward = true;
						} else if (frameCount == 3) {
							a = 0;
							forward = false;
						} else {
							// Between the end frames 0 and 3 the count keeps stepping without
							// drawing the tile as solid.
							frameCount += forward ? 1 : -1;
							a = 11;
							advance = false;
						}
						TileMap.tileData[s] = (byte) a;
						if (advance) {

							// Animate only while the player is not standing on the tile.
							int playerX = (world.player.position.x + world.player.x) / Level.tileWidth;
							int playerY = Math.min((world.player.position.y + world.player.y) / Level.tileHeight + 1, TileMap.height - 1);

							// The tile animates unless the player stands on this column or the one
							// to its left, one row below.
							if (playerX != mx - 1 && playerX != mx || playerY != my + 1) {
								animation.frameTimer++;
								animation.frameTimer %= animation.frameDelay;
								if (animation.frameTimer == 0) frameCount += forward ? 1 : -1;
							}
						}
						break;
					case 2:
						if (!done) {
							// Keep the tile solid until the animation has played through.
							TileMap.tileData[s] = 2;

							int playerX = (world.player.position.x + world.player.x) / Level.tileWidth;
							int playerY = Math.min((world.player.position.y + world.player.y) / Level.tileHeight + 1, TileMap.height - 1);

							if (mx == playerX && my + 1 == playerY) {
								counter++;
								counter %= animation.frameDelay;
								if (counter == 0) {
									if (frameCount < animation.frames[frame].length - 1) {
										frameCount++;
									} else {
										// -1 marks the crumble as finished; the tile is cleared
										// and drawing stops.
										frameCount = -1;
										done = true;
										TileMap.tileData[s] = 0;
									}
								}
							}
						}
						break;
					case 3:
						// Type 3 steps over a counted sequence: moves right up to 20 frames,
						// deactivates the player after 30, moves left after 40 and completes the
						// level after 60.
						if (!frozen) {
							counter++;
							if (counter > 20) {
								if (counter > 30) {
									if (world.player != null) {
										synchronized (world) {
											world.player.active = false;
										}
									}
									if (counter > 40) {
										x--;
										if (counter > 60) {
											frozen = true;
											world.state = MainCanvas.LEVELCOMPLETED;
										}
									}
								}
							} else {
								x++;
							}
						}
						break;

					default:
						frameCount++;
						// The last frame of the sequence is never reached: the count wraps to 0 at
						// length - 1.
						if (frameCount >= animation.frames[frame].length - 1)
							frameCount = 0;
						break;
				}
			}

			// frameCount == -1 means animation finished one play-through and is done.
			if (frameCount != -1) {
				frameCount = animation.drawFrame(g, x2, y2, x, y, frameCount, frame, frozen, type);
			}
		}
	}
}
