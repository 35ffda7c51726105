/*
 * A moving platform. Its box, travel range, wrap mode, speed and axis come from a level file or a
 * saved game, and update moves it one speed step per call along its axis. contains tests a point
 * for Level.platformAt, and paint draws the shared image relative to Level's camera. The SaveState
 * fields are read and written first through the super calls.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Platform extends SaveState
{
    short x;
    short y;
    short w;
    short h;
    short minX;
    short minY;
    short maxX;
    short maxY;
    byte wrap;

    /**
     * Loaded once when the class is first used and shared by all platforms; when it is null, paint
     * draws nothing.
     */
    static Image platformImage = TileSet.loadImage("mplatform");

    // 4 = moves vertically, 5 = moves horizontally
    public byte axis;
    public byte speed = 1;

    /**
     * Must match read with savedState true, field for field; a level file record stops after wrap
     * and carries no speed or axis.
     */
    public final void writeState(DataOutputStream dos) throws IOException {
        super.writeState(dos);
        dos.writeShort(x);
        dos.writeShort(y);
        dos.writeShort(w);
        dos.writeShort(h);
        dos.writeShort(minX);
        dos.writeShort(minY);
        dos.writeShort(maxX);
        dos.writeShort(maxY);
        dos.writeByte(wrap);
        dos.writeByte(speed);
        dos.writeByte(axis);
    }

    public final void read(DataInputStream dis, boolean savedState) throws IOException {
        super.readState(dis);
        x = dis.readShort();
        y = dis.readShort();
        w = dis.readShort();
        h = dis.readShort();
        minX = dis.readShort();
        minY = dis.readShort();
        maxX = dis.readShort();
        maxY = dis.readShort();
        wrap = dis.readByte();

        // A fresh platform from a level file gets its axis from which range is flat, is moved
        // inside that range, and takes the record's baseSpeed when that is nonzero.
        if (savedState) {
            this.speed = dis.readByte();
            this.axis = dis.readByte();
        }
        else {
            //make sure start & end points are OK
            if (this.minX == this.maxX) {
                this.axis = 4;
                if (this.y < this.minY)
                    this.y = this.minY;
                else if (this.y > this.maxY)
                    this.y = this.maxY;
            }
            else if (this.minY == this.maxY) {
                this.axis = 5;
                if (this.x < this.minX)
                    this.x = this.minX;
                else if (this.x > this.maxX)
                    this.x = this.maxX;
            }
            if (baseSpeed != 0)
                this.speed = baseSpeed;
        }
    }

    public final void paint(Graphics g) {
        if (platformImage != null){
        	int x2 = x + w;
        	int y2 = y + h;

        	// Skips a platform whose box lies wholly outside the screen; the clip then uses the
        	// image size, not w by h.
        	if (x2 < Level.cameraX || x >= (Level.cameraX + GameView.screenWidth) ||
        		y2 < Level.cameraY || y >= (Level.cameraY + GameView.screenHeight) )
        		return;
        	g.setClip(x - Level.cameraX,  y - Level.cameraY,  platformImage.getWidth(),platformImage.getHeight());
        	g.drawImage(platformImage, x - Level.cameraX, y - Level.cameraY, Graphics.TOP | Graphics.LEFT);
      	  }
    }

    /**
     * All four edges are inclusive, so with x 10 and w 20 any x from 10 to 30 hits.
     */
    public final boolean contains(int x, int y) {
        return  (x <= this.x + w) &&
                (x >= this.x) &&
                (y <= this.y + h) &&
                (y >= this.y);
    }

    public final void update() {
        if (wrap == 0) { //0 = bounce, otherwise wrap
            if (axis == 5) {
                x += speed;
                // The step comes before the check, so a platform overshoots by up to one step
                // before turning: x 100, speed 2 and maxX 100 give 102 and speed -2, then 100.
                if (x > maxX || x < minX)
                    speed = (byte)-speed;
            }
            else if (axis == 4) {
                y += speed;
                if (y > maxY || y < minY)
                    speed = (byte)-speed;
            }
        }
        else {
            if (axis == 5) {
                x += speed;
                // The sign of maxX - minX sets the travel direction, and passing maxX jumps back
                // to minX: with 0..100 and speed 3, x 99 becomes 102, then 0.
                if (maxX > minX) {
                    if (x > maxX)
                        x = minX;
                }
                else {
                    if (x < maxX)
                        x = minX;
                }
            }
            else {
                y += speed;
                if (maxY > minY) {
                    if (y > maxY)
                        y = minY;
                }
                else {
                    if (y < maxY)
                        y = minY;
                }
            }
        }
    }
}
