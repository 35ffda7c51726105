/*
 * Holds the static map data of the current level: tileData with one byte per tile, tileGrid with
 * one tile set index per grid cell, the tile types, and a PhaseClock for each animated cell. load
 * reads all of it from the level stream. paintTiles draws cells whose tile layer is -1, and
 * paintAnimated steps and draws the rest, both within Level's camera and visible range. write and
 * readTypes save and restore only the tile types.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TileMap
{
    public static int width;
    public static int height;
    public static int tileWidth;
    public static int tileHeight;

    public static int gridCols;
    public static int gridRows;
    public static int elementSize;
    public static int rowHeight;

    public static SaveState tileTypes[];

    /**
     * Fixed sizes: load writes width * height bytes here and gridCols * gridRows bytes into
     * tileGrid, so a level must fit in 1536 and 768 bytes.
     */
    public static byte tileData[] = new byte[24*32*2]; // to be populated with array data from Level.load
    public static byte tileGrid[] = new byte[768];  // to be populated with array data from Level.load

    public static Vector animatedTiles = new Vector(); 

    /**
     * A count byte, then each type; readTypes reads the same layout.
     */
    public final void write(DataOutputStream dos) throws IOException {

        int numTypes = tileTypes.length;
        dos.writeByte(numTypes);
        for (int i=0; i<numTypes; ++i)
            (tileTypes[i]).writeState(dos);
    }

    public final void readTypes(DataInputStream dis) throws IOException {
        tileTypes = new SaveState[dis.readByte()];
        for (int i=0; i<tileTypes.length; ++i) {
        	  tileTypes[i] = new   SaveState() ;
              tileTypes[i].readState(dis);
        }
    }

    public final void load(DataInputStream dis) throws IOException {
        clear();
        width = dis.readInt();	//map wd
        height = dis.readInt(); //map ht
        tileWidth = dis.readInt();	//single tile wd
        tileHeight = dis.readInt();	//single tile ht
        int  j = 0;
        // Outer loop over x, inner over y, so tile (x, y) lands at x * height + y.
        for (short x=0; x < width; ++x) {
            for (short y=0; y < height; ++y) {
                tileData[j] = dis.readByte();
                ++j;
            }
        }
        // A level file always carries 14 types, each after a byte that is skipped; the saved form
        // uses a count byte instead.
        int numTypes = 14;
        tileTypes = new SaveState[numTypes];
        for (int i=0; i<numTypes; ++i) {
            dis.readByte();
            tileTypes[i] = new   SaveState();
            tileTypes[i].readState(dis);
        }

    	gridCols = dis.readInt();
        gridRows = dis.readInt();
        elementSize = dis.readInt();
        rowHeight = dis.readInt();
        j = 0;
        for (int i=0; i < gridCols; ++i) {
            for (int k=0; k < gridRows; ++k) {
                tileGrid[j] = dis.readByte();
                ++j;
            }
        }

        buildAnimatedList();
    }

    public final void paintTiles(Graphics g) {
        int ypos;
        int y_offsetInRows;
        // Rows are counted in grid rows. Drawing starts at firstRow / 2 and covers screenHeight /
        // rowHeight + 2 rows: firstRow 5, a 208 pixel screen and rowHeight 64 give rows 2 through
        // 6, capped at gridRows.
        int y_offsetInTiles = rowHeight;
        y_offsetInRows = GameView.screenHeight / y_offsetInTiles;
        y_offsetInRows = y_offsetInRows + 2;
        int maxYRender = Math.min(Level.firstRow / 2 + y_offsetInRows, gridRows);

        int cyBaseX, cyBaseY;
        byte b;
        int xpos;
        for (short colnum = Level.firstCol; colnum < Level.lastCol; ++colnum) {
            xpos = colnum * Level.tileWidth - Level.cameraX;
            cyBaseX = colnum * gridRows;
            for (ypos = Level.firstRow / 2; ypos < maxYRender; ++ypos) {
                // Render the tile
                cyBaseY = cyBaseX + ypos;
                // Cells beyond tileGrid are skipped rather than read.
                if (cyBaseY >= tileGrid.length) continue;
                b = tileGrid[cyBaseY];
                // 0 marks an empty cell.
                if (b != 0) {
                    TileSet tr = TileSet.getTileAt(0, b);
                    if (tr.layer == -1)
                        // each grid row spans two tile rows
                    	tr.draw(g, xpos, ypos * Level.tileHeight * 2 - Level.cameraY);
                }
            }
        }
    }

    public final void paintAnimated(Graphics g) {
        for (int j=0; j<animatedTiles.size(); ++j) {
            PhaseClock tile = (PhaseClock)animatedTiles.elementAt(j);
            // The grid is laid out column by column, like tileGrid.
            int gridNum = tile.column * gridRows + tile.row;
            TileSet tr = TileSet.getTileAt(0, tileGrid[gridNum]);
            // Every clock advances on each paint, even off screen, with the tile's sequence passed
            // as an unsigned 0 to 255 value; only drawing depends on the visible range.
            tile.advance((short)(tr.sequence & 0xFF));
            short x = tile.column;

            int y = tile.row * 2;
            if (x >= Level.firstCol && x < Level.lastCol && y >= Level.firstRow && y < Level.lastRow) {
                // The tile's layer serves as the animation number for getTileAnimated.
                tr = TileSet.getTileAnimated(0, tr.layer, tile.frame);
                if (tr != null) {
                    tr.draw(g, tile.column * Level.tileWidth - Level.cameraX  , tile.row * Level.tileHeight * 2 - Level.cameraY);
                }
            }
        }
    }

    /**
     * k walks tileGrid in step with i and j, so it equals i * gridRows + j. The tile set must be
     * loaded first, as Level.load does.
     */
    public final void buildAnimatedList() {

        short i, j;
        int k = 0;
        for (i=0; i < gridCols; ++i) {
            for (j=0; j < gridRows; ++j) {
                TileSet tr = TileSet.getTileAt(0, tileGrid[k]);
                if (tr.layer != -1)
                    animatedTiles.addElement(new PhaseClock(i, j));
                ++k;
            }
        }
    }

    /**
     * tileData and tileGrid keep their bytes until the next load overwrites them; load calls this
     * first so clocks from the previous level do not pile up.
     */
    public final void clear() {
        tileTypes = null;
        animatedTiles.removeAllElements();
        System.gc();
    }
}
