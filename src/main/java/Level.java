/*
 * Holds one level. The constructor reads the level resource into a tile set, a tile map and lists
 * of enemies, effects, lightning enemies and moving platforms, and can overlay a saved game from
 * the record store. Each frame, update moves the player, enemies and platforms, and paint draws
 * everything through a camera that follows the player. The camera and visible tile range are
 * static fields that TileMap and Platform read while drawing. save keeps the level number as
 * record 1 and the state as record 2 of the "DM" store, and writeState and readState must keep the
 * same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Level
{
	/**
	 * Static, so every Level shares the MainCanvas passed to the latest constructor; readObjects,
	 * writeState and updateCamera reach the player through it.
	 */
	static MainCanvas game;

	int levelIndex;

	//views and bounds....
	public static short cameraX, cameraY;
	/**
	 * Visible tile range, first inclusive and last exclusive; the constructor sets it to the whole
	 * map and updateCamera narrows it to what the screen shows.
	 */
	public static short firstCol, lastCol, firstRow,  lastRow;
	public static short visibleCols, visibleRows;
	public static short mapCols,   mapRows;
	public static short tileWidth,  tileHeight;

	public         Enemy hero = null;
	Vector lightningEnemies = new Vector();
	public        Vector enemies = new Vector();
	 Vector entities = new Vector();
	public        Vector effects = new Vector();
	Vector platforms = new Vector();

	String tileSetName;
	String tileSetStyle;
	public TileMap tileMap;
	

	static Image background;
	static int bgRepeats = 1;

	public int cellCount;

	public Level(MainCanvas m, int levelIndex, boolean checkSavepoint, boolean continuedGame )
	{
		game = m;
		this.levelIndex=levelIndex;
		cellCount = 0;
		hero = new Enemy(m);
		// The resource is named from the index, so level 3 reads "l3". load must run before the
		// range below because it sets mapCols and mapRows.
		load("l"+levelIndex, checkSavepoint, continuedGame);
		firstCol = 0;
		lastCol = mapCols;
		firstRow = 0;
		lastRow = mapRows;
	}

	/**
	 * The stream holds the tile set name and style, the tile map, a block of objects read into
	 * entities, and a second block read into effects. A continued game skips that second block and
	 * restores the saved state instead.
	 */
	public final void load(String filename, boolean checkSavepoint, boolean continuedGame) {
        try {
            DataInputStream is = TileSet.openStream(filename);
            tileSetName = is.readUTF();
            tileSetStyle = is.readUTF();
            TileSet.load(tileSetName, tileSetStyle);
            tileMap = new TileMap();
            tileMap.load(is);
            tileWidth = (short) TileMap.tileWidth;
            tileHeight = (short) 	TileMap.tileHeight;
            mapCols= (short) TileMap.width;
            mapRows = (short) TileMap.height;
            // Counts round up so a partly shown tile is still drawn: a 176 pixel screen with 24
            // pixel tiles gives 7 with remainder 8, so 8 columns.
            visibleCols = (short)(GameView.screenWidth / TileMap.tileWidth) ;

            if (GameView.screenWidth % TileMap.tileWidth != 0)
            	visibleCols++;
            visibleRows = (short)( GameView.screenHeight / TileMap.tileHeight);
            if (GameView.screenHeight % TileMap.tileHeight != 0)
               ++visibleRows;

            readObjects(is, entities, checkSavepoint);
            if(continuedGame) {
                loadSave();
            }
            else
            	readObjects(is, effects, checkSavepoint);

            is.close();
        } catch (IOException e) {}
    }

    /**
     * Each block is an int count followed by objects that each start with a kind byte; a kind not
     * listed reads only its kind byte.
     */
    private void readObjects(DataInputStream is, Vector destList, boolean checkSavepoint) throws IOException {
        int entityCount = is.readInt();
        for (int i = 0; i < entityCount; ++i) {
            int kind = is.readByte();
            switch(kind) {
            case 0: //player start
            	// The player object is reused: its cell count is reset and its state is read in
            	// place, and with checkSavepoint its position is then replaced by the static
            	// ground point in Player2.
            	game.player.cellsCollected = 0;
                game.player.readState(is, false);
                if (checkSavepoint) {
                    game.player.x = Player2.groundX;
                    game.player.y = Player2.groundY;
                }
                break;

            case 1: { //patrolling enemy
                PatrolEnemy entity = new PatrolEnemy(game);
                entity.readState(is, false);
                enemies.addElement(entity);
                break;
            }

            case 2: { //normal entity
                Enemy entity = new Enemy(game);
                entity.readState(is, false);
                // A type 3 entity becomes the hero and is kept out of the list. Each type 4 entity
                // adds one to cellCount.
                if(entity.type==3){
                	hero = entity;
                    break;
                }
                else if(entity.type==4){
                	cellCount++;
                }
                destList.addElement(entity);
                break;
            }

            case 3: { //lightning enemy
                LightningEnemy entity = new LightningEnemy(game);
                entity.readState(is, false);
                lightningEnemies.addElement(entity);
                break;
            }

            case -1: { //moving platform
                Platform platform = new Platform();
                platform.read(is, false);
                platforms.addElement(platform);
                break;
            }

            default:
            	break;
            }
        }
    }

	/**
	 * Empties every list and drops the static background so the next paint loads it again; tileMap
	 * must already exist, so a load has to have run.
	 */
	public final void clear()
	{
		background = null;
		enemies.removeAllElements();
		effects.removeAllElements();
		hero = null;
		platforms.removeAllElements();
		tileMap.clear();
		entities.removeAllElements();

		lightningEnemies.removeAllElements();
	}

	/**
	 * Returns the first platform in list order whose box contains the point, edges included, or
	 * null when none does.
	 */
	public final  Platform platformAt(int x, int y)
	{
		for (int i=0; i<platforms.size(); ++i) {
			Platform platform = (Platform)platforms.elementAt(i);
			if (platform != null && platform.contains(x, y))
            return platform;
		}
		return null;
	}

	/**
	 * Platforms move after the player and enemies, so anything those updates ask of platformAt
	 * sees where platforms ended the previous frame.
	 */
	public final void update()
	{
		if (game.player != null)
			game.player.update();

		for (int i=0; i<enemies.size(); ++i)
		{
			Entity enemy =  (Entity)enemies.elementAt(i);
			if (enemy != null)
				enemy.update();
		}

		for (int i=0; i<lightningEnemies.size(); ++i)
		{
			Entity enemy = (Entity) lightningEnemies.elementAt(i);
			if (enemy != null)
				enemy.update();
		}

		for (int i=0; i<platforms.size(); ++i) {
			Platform platform = (Platform)platforms.elementAt(i);
			if (platform != null)
				platform.update();
		}
	}

	/**
	 * Later draws cover earlier ones: background, static then animated tiles, entities, platforms,
	 * effects, the hero, lightning enemies, enemies and last the player.
	 */
	public final synchronized void paint(Graphics g, MainCanvas m)
	{
		 g.setClip (0,0, GameView.screenWidth, GameView.screenHeight);

         // @ Begin Camera
		 updateCamera(); 
         if(background==null){
	             background = TileSet.loadImage("bg");
	             int imageHeight = background.getHeight();
	             // Copies needed to fill the screen height, rounded up: a 208 pixel screen with an
	             // 80 pixel image gives 2, and 160 falls short of 208, so 3.
	             bgRepeats = GameView.screenHeight / imageHeight;
	             if ( (bgRepeats * imageHeight) < GameView.screenHeight)
		                ++bgRepeats;
         }

         int curY = 0;
         int imageHeight = background.getHeight();
         for (int i=0; i<bgRepeats; ++i) {
             g.drawImage(background, 0, curY, Graphics.TOP | Graphics.LEFT);
             curY += imageHeight;
         }
     	// @ End Camera

		// @ Render Tile-Map
         tileMap.paintTiles(g);
         tileMap.paintAnimated(g);
         
        // @ Render Scene Entities
	    	paintList(g, entities);
         
		// @ Render Scene Platforms
         for (int i=0; i<platforms.size(); ++i) {
            Platform platform = (Platform)platforms.elementAt(i);
            if (platform != null) platform.paint(g);
         }

         // @ Render Scene Effects
	        paintList(g, effects);
	         
	        // @ Render Hero
	        hero.render(g);
	     	// @ Begin Camera
	       updateCamera();
	       
	        // @ Render Lightning Enemies
	        paintList(g, lightningEnemies);
	        
	     	// @ Render Enemies 
	        paintList(g, enemies);
	        
	        // @ Render Player
	        if (m.player != null && m.player.active) {
	        	// An invincible player blinks: drawn at blinkTimer 4, hidden at 5, drawn again at
	        	// 6.
	        	if(m.player.invincible) {
	        		if(m.player.blinkTimer%2 != 1) m.player.render(g);
	        	}else{
	        		m.player.render(g);
	        	}
			}
		   

       }

	 private void paintList(Graphics g, Vector list) {
         for (int i=0; i<list.size(); ++i) {
             Entity l = (Entity) list.elementAt(i);
             if (l != null)
                 l.render(g);
         }
	 }

	 /**
	  * Centers the view on the player and clamps it to the map. A player at x 500 on a 176 pixel
	  * screen gives 500 - 88 = 412; with 40 columns of 24 pixels, 412 + 176 = 588 stays inside
	  * 960, so cameraX is 412, firstCol 412 / 24 = 17 and lastCol min(17 + 8 + 1, 40) = 26.
	  */
	 public final void updateCamera()
	    {
	    	Entity player = game.player;

	    	// Without a player, or while the game is inactive, the camera and visible range keep
	    	// their last values.
	    	if( player==null || !game.gameActive  )
	    		return;

	    	short screenX,screenY;

	    	screenX = (short)(player.x + player.position.x - GameView.screenWidth /  2);
	    	screenY = (short) (player.y+player.position.y - GameView.screenHeight/ 2);

	    	if (screenX < 0) 
	    		cameraX = 0;
	    	 else if (screenX + GameView.screenWidth > mapCols * tileWidth) 
	    		cameraX = (short)(mapCols * tileWidth - GameView.screenWidth);
	    	else 
	    		cameraX = screenX;
			
	    	if (screenY < 0) 
	    		cameraY = 0;
	    	else if (screenY + GameView.screenHeight > mapRows * tileHeight) 
	    		cameraY = (short)(mapRows * tileHeight - GameView.screenHeight);
	    	else
	    		cameraY = screenY; 
	        firstCol = (short)(cameraX / tileWidth);
	        firstRow = (short)(cameraY / tileHeight);
	        
	        // The extra column and row cover the tile cut at each edge when the camera is not
	        // aligned to the tile grid.
	        lastCol = (short)(firstCol + visibleCols + 1);
	        lastCol = (short) Math.min(lastCol, mapCols);
	        lastRow =  (short)(firstRow + visibleRows + 1);
	        lastRow = (short) Math.min(lastRow, mapRows);
	    } 

	 /**
	  * Keeps settings in one 3 byte record of the "DMMAX" store: level, sound flag and saved
	  * locale. The record is added the first time and overwritten as record 1 after that, and any
	  * error is ignored.
	  */
	 final public static void saveSetting(int currentLevel) {
	        try {
	            RecordStore recordStore = RecordStore.openRecordStore("DMMAX",true);
	            byte[] bs = new byte[3];
	            bs[0] = (byte)currentLevel;
	            bs[1] = SoundPlayer.playEnabled;
	            bs[2] = MainCanvas.savedLocale;
	            if (recordStore.getNumRecords() == 0)
	                recordStore.addRecord(bs, 0, bs.length);
	            else
	                recordStore.setRecord(1, bs, 0, bs.length);
	            recordStore.closeRecordStore();
	        }
	        catch (Exception e) {
	        }
	    }
	
	public final void save() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("DM",true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            writeState(dos);
            byte[] saveData = bos.toByteArray();
            byte[] levelNumData = new byte[1];
            levelNumData[0] = (byte)this.levelIndex;

            // A store holding any count other than 0 or 2 is deleted and created again, so the two
            // adds below produce records 1 and 2, the ids the setRecord branch writes.
            int numRecs = recordStore.getNumRecords();
            if (numRecs != 0 && numRecs != 2) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("DM");
                recordStore = RecordStore.openRecordStore("DM",true);
                numRecs = recordStore.getNumRecords();
            }
            if (numRecs == 0) {
                recordStore.addRecord(levelNumData, 0, 1);
                recordStore.addRecord(saveData, 0, saveData.length);

            }
            else {
                recordStore.setRecord(1, levelNumData, 0, 1);
                recordStore.setRecord(2, saveData, 0, saveData.length);
            }
            bos.close();
            dos.close();
            recordStore.closeRecordStore();

        }
        catch (Exception e) {}
    }

    /**
     * Opens the store without creating it and returns null when the store or record is missing or
     * any other error occurs.
     */
    final public static byte[] loadRecord(String recordStoreName, int recordNum) {
        byte[] record = null;
        try {
            RecordStore recordStore = RecordStore.openRecordStore(recordStoreName,false);
            record = recordStore.getRecord(recordNum);
            recordStore.closeRecordStore();
        }
        catch (Exception e) {}
        return record;
    }

    /**
     * Any exception, including one caused by a missing record, is printed, and whatever state was
     * read before it stays.
     */
    public final void loadSave() {
        byte[] saveData = loadRecord("DM", 2);
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(saveData);
            DataInputStream dis = new DataInputStream(bis);
            readState(dis);
            dis.close();
        }
        catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
    }
    
    /**
     * Layout: cell count byte, tile types, player, then a count byte and each entity for enemies,
     * effects and lightning enemies, then platforms the same way, then the hero; the entities list
     * is not written. Counts are single bytes read back signed, so a list keeps its count only up
     * to 127.
     */
    final public void writeState(DataOutputStream dos) throws IOException{
    	dos.writeByte(cellCount);
		tileMap.write(dos);	
		game.player.writeState(dos);
		Vector vecs[] = new Vector[] {enemies, effects, lightningEnemies};
		for (int vecNum = 0; vecNum< vecs.length; ++vecNum) {
	        Vector v = vecs[vecNum];
	        int numItems = v.size();
	        dos.writeByte(numItems);
	        for (int i=0; i < numItems; ++i)
	            ((Entity) v.elementAt(i)).writeState(dos);
	    }

	    int numItems = platforms.size();
	    dos.writeByte(numItems);
	    for (int i=0; i<numItems; ++i)
	        ((Platform)platforms.elementAt(i)).writeState(dos);
	    hero.writeState(dos);
    }
      
    /**
     * Replaces the four lists with new ones read in writeState's order; saved enemies come back as
     * PatrolEnemy and saved effects as Enemy. A type 3 effect becomes the hero and stays in
     * effects, and the trailing hero record is read into that same object; with none, it goes into
     * the current hero.
     */
    public final void readState(DataInputStream is) throws IOException  {
    	cellCount = is.readByte();

		// Tile types from the save replace the 14 read from the level file.
		tileMap.readTypes(is);	
		game.player.readState(is,true);
		enemies= new Vector();
        int numItems = is.readByte();
        for (int i=0; i<numItems; ++i) {
            PatrolEnemy entity = new PatrolEnemy(game);
            entity.readState(is,true);
            enemies.addElement(entity);
        }

        effects= new Vector();
        numItems = is.readByte();
        for (int i=0; i<numItems; ++i) {
            Enemy entity = new Enemy(game);
            entity.readState(is,true);
            effects.addElement(entity);
            if(entity.type==3){
            	hero = entity;
            }
        }

        lightningEnemies = new Vector();
        numItems = is.readByte();
        for (int i=0; i<numItems; ++i) {
            LightningEnemy entity = new LightningEnemy(game);
            entity.readState(is,true);
            lightningEnemies.addElement(entity);
        }

        platforms = new Vector();
        numItems = is.readByte();
        for (int i=0; i<numItems; ++i) {
            Platform platform = new Platform();
            platform.read(is,true);
            platforms.addElement(platform);
        }

        hero.readState(is,true);
    }
    
}
