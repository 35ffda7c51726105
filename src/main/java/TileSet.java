/*
 * Each instance is one tile record, and the statics hold the loaded tile set: records per part,
 * three sheet images per part, tiles per sheet row, and animation tables read on first use. load
 * reads the records and then the images, and skips both when the same set is loaded again.
 * getTileAt and getTileAnimated look tiles up, and draw cuts one tile out of a sheet by its frame
 * number. Resources come from the class path through openStream.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSet {
		
	short frame ;
	short sequence;
	byte flags;
	int count =0;
	/**
	 * -1 marks a static tile; any other value is the animation number used by getTileAnimated.
	 */
	byte layer = -1;
	
	static int[] columns;
	static int[] tileWidths;
	static int[] tileHeights;
	static Hashtable imageCache = new Hashtable();
	static String tilesetName  = "";
	static String message = "";
	static TileSet[][] tiles;
	static Animation[] animations;
	static int[][] animIndex;
	static Image tileImages[][];
	
	/**
	 * One part, so tiles has a single layer 0, the only layer the rest of the code uses.
	 */
	static String[] parts = new String[]{"_Graphics"};

	 /**
	  * Returns null and prints a message when the resource is not on the class path.
	  */
	 public final static DataInputStream openStream(String name) {
	        DataInputStream inputStream = null;
	        InputStream is  = GameMIDlet.game.getClass().getResourceAsStream("/" + name);

	        if (is != null)
	            inputStream = new DataInputStream(is);
	        else
	        	System.out.println("Resource " + name + " is NULLLLL");
	        return inputStream;
	    }

	 public final static Image loadImage(String name)
	    {
	        try {
	            Image image = (Image)imageCache.get(name);
	            if (image == null) {
	                // Adds the extension and a leading slash, so "bg" loads "/bg.png"; any failure
	                // returns null.
	                if ( !name.endsWith(".png"))
	                    name += ".png";
	                image = Image.createImage("/" + name);
	            }
	            return image;
	        }
	        catch (Exception e) {return null;}
	    }
	
	 /**
	  * Loads the animation table once, on first use. Animations are matched by their id
	  * field, and null is returned when none matches.
	  */
	 public final static Animation getAnimation( int id ) {
		 
	        if (animations == null) {
	            try {
	                DataInputStream is = openStream("animations");
	                int numAnims = is.readInt();
	                animations = new Animation[numAnims];
	                for (int i=0; i<numAnims; ++i) {
	                    animations[i] = new Animation();
	                    animations[i].readState(is);
	                }
	                is.close();
	            }
	            catch (Exception e) {
	                System.err.println("Problem recovering animations " + e.getMessage());
	            }
	        }
	        for (int i=0; i<animations.length; ++i)
	            if (animations[i].id == id)
	                return animations[i];

	        return null;
	    }
	 
	 /**
	  * The table is read on first call: a count byte, then per animation a number byte and a
	  * boolean that are skipped, a frame count byte and that many tile index bytes. frameNumber
	  * picks an entry, and the masked index must fall inside the layer's tiles, else the result is
	  * null.
	  */
	 public final static  TileSet  getTileAnimated(int layer, byte animNumber, byte frameNumber) {
	        if (animIndex == null) {
	            try {
	                DataInputStream is = openStream("tileanimations");
	                animIndex = new int[is.readByte()][];
	                for (int i=0; i<animIndex.length; ++i) {
	                    is.readByte(); // animation number (unused)
	                    is.readBoolean();
	                    short numFrames = is.readByte();
	                    animIndex[i] = new int[numFrames];
	                    for (int j=0; j<animIndex[i].length; ++j)
	                        animIndex[i][j] = is.readByte();

	                }
	                is.close();
	            }
	            catch (Exception e) {}
	        }

	        int[] animSequence = animIndex[animNumber];
	        if (animSequence == null || animSequence.length <= 0 || frameNumber < 0)
	            return null;
	        // Masking reads the byte as unsigned, so -56 becomes 200.
	        int index = animSequence[frameNumber] & 0xFF;
	        
	        if (index < 0 || index >= tiles[layer].length)
	            return null;
	        
	        return tiles[layer][index];
	    }
	 
	 /**
	  * Same masking, so byte -1 picks tile 255.
	  */
	 final static TileSet getTileAt(int layer, byte index) {
	        return tiles[layer][index & 0xFF ];
	    }
	 
	 public final static void load(String tileSet, String type )
	{
		 	try {
		        loadTiles(tileSet);
		       
		    } catch (Exception e) {
		    	// A set that failed to load is read again next time.
		    	tilesetName = "";
		    }
			  
		   loadImages(tileSet);
	}
	
	
	 private static void loadImages(String tileSet) {
	    	
	       	  // loadTiles already sets tilesetName and nulls tileImages for a new set, so the null
	       	  // test is what triggers loading here.
	       	  if (!tileSet.equals(tilesetName) || tileImages == null) {
	    			 tileImages = new Image[tiles.length][3];
	    			for (int i=0; i<tiles.length; ++i) {
	    	            for (int j=0; j<3; ++j) {
	    	                // Three sheets per part, named set + part + digit: set "x" gives
	    	                // "x_Graphics0" to "x_Graphics2".
	    	                String name = tileSet+parts[i] + j;
	    	              tileImages[i][j] = loadImage(name);
	    	            }
	    	            // Tiles per sheet row come from the first sheet's width, e.g. 240 / 24 =
	    	            // 10.
	    	            columns[i] = tileImages[i][0].getWidth() / tileWidths[i];
	    			}
	        }
	          
	    }
	 
	  private  static void loadTiles(String tileSet) throws IOException {
	    	
	        if (!tilesetName.equals(tileSet)) {
	            tilesetName = tileSet;
	            tileImages = null;
	            tiles = new TileSet[parts.length][];
	            columns = new int[tiles.length];
	            tileWidths = new int[tiles.length];
	            tileHeights = new int[tiles.length];
	            for (int i=0; i<parts.length; ++i) {
	                DataInputStream is = openStream(tilesetName + parts[i]);
	                TileSet[] set;
	                int numTiles = is.readInt();
	               
	                // Tile size is fixed at 24 by 32; the stream holds only the tile count and the
	                // records.
	                tileWidths[i] = 24;
	                tileHeights[i] = 32;
	                set = new TileSet[numTiles];
	                tiles[i] = set;
	                for (int j=0; j<numTiles; ++j) {
	                	TileSet tile= new TileSet();
	                    tile.readState(is);
	                    set[j] = tile;
	                }
	                is.close();
	            }
	        }
	    }
	
	 
	 /**
	  * Eight bytes per record: three signed bytes, an int and the layer byte.
	  */
	 public final void readState(DataInputStream dis) throws IOException
		{
	   
		 frame = dis.readByte();
		 sequence = dis.readByte();
		 flags = dis.readByte();
		 count = dis.readInt();
		 layer = dis.readByte();
	       
		}
	
	 /**
	  * The frame number gives a column and row in a grid that is columns wide, and every 7 rows
	  * move on to the next sheet: with 10 columns, frame 75 is column 5, row 7, so sheet 1, row 0.
	  * The whole sheet is drawn offset so that tile lands at (x, y), and the clip shows only that
	  * tile.
	  */
	 public final void draw(Graphics g, int x, int y) {
	        if (tileImages != null){
	        	
	        int layer=0;
	        int columns = this.columns[layer];
	        int w = tileWidths[layer];
	        int h = tileHeights[layer];
	        g.setClip (x,y, w,h);
	         int frameNumber = frame &0xff;
	        int col = frameNumber % columns;
	        int row = frameNumber / columns;
	        // each image holds 7 rows of tiles
	        int imageId = row / 7;
	        row = row % 7;
	         g.drawImage(tileImages[layer][imageId], x - (w * col)   , y - (h * row), Graphics.TOP | Graphics.LEFT);
	           
	        }
	    }
}
