/*
 * Runs a MIDP game on one canvas as a state machine. A worker thread started by startGameLoop
 * loops in run and advances the level each frame, while keyPressed, on the event thread, changes
 * state, subState and the menu selection; drawScreen paints whatever the current state shows.
 * Texts come from a locale resource that loadStrings puts into static fields, and are drawn with a
 * bitmap font through drawFontText, drawWrapped and wrapLines, which share the static scrollPage
 * and pageCount with scrollText. enterLevel builds or respawns a level and shows LEVELLOAD, and a
 * key then starts GAMEACTIVE.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run is the body of gameThread; the event thread and that thread talk only through the fields
 * below, chiefly state and nextAction.
 */
public final class MainCanvas extends GameView implements Runnable {

	/**
	 * STATES
	 * 
	 */
	final static int MENU = 0;
	final static int LEGAL = 1;// legal line, then returnState
	final static int SPLASH = 2;
	final static int GAMEACTIVE = 3;// level is loaded and running
	final static int LOSELIFE = 5;
	final static int LEVELCOMPLETED = 6;// load next level
	final static int LOADINGLEVEL = 9;
	final static int GAMEPAUSED = 11;// player pause game
	final static int GAMEOVER = 12;
	final static int GAMECOMPLETE = 13;
	final static int LEVELLOAD = 15;// level loading, then hint screen
	final static int EXITGAME = 16;
	final static int BACKDROP = 17;
	final static int SAVING = 18;// saving dialog, then menu
	final static int MESSAGE = 20;

	// Menu sub states
	final static int MENUMAIN = 0;
	final static int MENULEVEL = 3;
	final static int MENUCREDITS = 32;
	final static int MENUSOUND = 33;
	final static int MENUALLLEVELS = 34;
	final static int MENUHELP = 35;
	final static int MENULANGUAGE = 36;

	/**
	 * The top byte is 0x7F; drawDialog fills with the value as given and sets the top byte to 0xFF
	 * for the border colour.
	 */
	final static int DIALOG_COLOR = 0x7FFF4040;

	final static String FONT = "fnt";
	final static String SMALL_FONT = "sfnt";

	public static byte maxIndex = 6;

	// / STATIC IMAGES
	public static Image fontImage;

	public static short fontHeight;

	/**
	 * Loaded by the static initializer, so the image is read once, when the class is first used.
	 */
	public static Image smallFontImage = TileSet.loadImage(SMALL_FONT);

	/**
	 * Highest level the player may pick from the level menu. The constructor resets it to 1 before
	 * reading the saved record, and enterLevel raises it by one when a higher level is entered.
	 */
	static int levelCount = 5;// maximum number of levels, a saved setting
	static GameMIDlet midlet;

	// Set by the key handler and read by the loop thread, which must see each change.
	volatile int state = LEGAL;
	/**
	 * pauseGame stores the state that was showing here and resumeGame restores it; the key handler
	 * stores GAMEPAUSED here so that hiding and showing the canvas keeps a pause the player chose.
	 */
	int stateBeforeSuspend = LEGAL;

	/**
	 * Checked on each GAMEACTIVE pass of run: LEVELCOMPLETED calls flipHero and LOSELIFE calls
	 * loseLife, and both set it back to GAMEACTIVE, so each runs once.
	 */
	int nextAction = GAMEACTIVE;

	/**
	 * Only read while state is MENU; picks which menu page is drawn and how keys are handled.
	 */
	int subState = MENUMAIN;

	Random random = new Random();

	// Screen graphics
	Image dmicon;
	Image splashImage;
	Image tickImage;
	Image staticImage;
	Image menuImage;

	// Selected main menu entry
	int iconIndex = 0;
	/**
	 * Number of main menu entries; iconIndex wraps within 0..6, which matches the cases in
	 * keyPressed and the 39-pixel frames of menuImage.
	 */
	int iconCount = 7;

	// Localization
	static byte savedLocale = -1;
	/**
	 * -1 in savedLocale means no locale was saved; localeIndex indexes both localeCodes and
	 * languageNames.
	 */
	static byte localeIndex = 0;

	// Game
	public static Level level;

	public Thread gameThread;

	public static Object lock = new Object();

	static Image decoImage;
	public boolean gameActive = false;
	public boolean stopped = true;
	/**
	 * Makes drawText play its sound once per game over or game complete screen; reset when the
	 * player leaves that screen with key code -7.
	 */
	public boolean laughPerformed = false;

	public String messageText = "";

	static String legalUrl = "www.licensor.example/ licensing";

	/**
	 * Filled by loadStrings; a key absent from the resource leaves its field null.
	 */
	static String[] loseLifeMessages;
	static String imprintLine;
	static String[] overlayMenuLabels;
	static String helpText;
	static String levelsAchievedText;
	static String lostMessage;
	static String gameCompleteMessage;
	static String gameCompleteMessage2;
	static String anyKeyText;
	static String creditsText;
	static String soundText;
	static String onLabel;
	static String offLabel;
	static String levelText;
	static String pressKeyText;
	static String loadingLabel;
	static String menuLabel;
	static String backLabel;
	static String changeLabel;
	static String resumeLabel;
	static String nextLabel;
	static String livesText;
	static String wellDoneText;
	static String exitLabel;
	static String pausedLabel;
	static String savingLabel;
	static String nextLevelText;
	static String okLabel;
	static String lastGameText;
	static String fuelCellsText;
	static String custardText;
	static String slimeText;
	static String sparksText;
	static String savePenfoldText;
	static String goToDoorText;
	static String longJumpText;
	static String muteLabel;
	static String[] languageNames;
	static String[] localeCodes;

	byte count = 0;

	/**
	 * State the LEGAL screen moves to once scrollText reports no further page: SPLASH at start-up,
	 * EXITGAME when the quit entry is chosen.
	 */
	int returnState = SPLASH;

	boolean running = false;

	public int points = 0;
	public static boolean climbUp = false;
	public static boolean climbDown = false;
	public boolean moved = false;

	public int levelNumber;

	public Player2 player = null;

	// Game over / game complete animation
	Image backdropImage;
	Image[] armImages = new Image[3];
	int animFrame = 0;
	/**
	 * Frame order 0, 1, 2, 1 makes the arm swing back and forth; run steps animFrame through 0..3.
	 */
	int[] armAnimation = { 0, 1, 2, 1 };

	int winCounter = 0;
	/**
	 * GAMECOMPLETE adds the step on each loop pass, so after 16 passes winCounter reaches 256 and
	 * drawScreen switches from the animation to the closing dialog.
	 */
	int winCounterStep = 16;

	static final int[] colors = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00,
			0xFF00FF, 0x00FFFF };

	Vector messages = null;

	int counter = 0;

	boolean saving = false;

	int ticks = 0;

	public boolean stopRequested = false;
	public static boolean keyHeld = false;

	// Text paging and text area
	static int scrollPage = 0;
	/**
	 * pageCount is written by drawWrapped and read by scrollText, so it describes the text drawn
	 * last.
	 */
	static int pageCount = 0;
	static int textLeft = 2;
	static int textTop = 2;
	/**
	 * Computed once, when the class is initialized, from the screen size known at that moment.
	 */
	static int textRight = screenWidth - 2;
	static int textBottom = screenHeight - 2;
	/**
	 * drawWrapped compares each text with this one and goes back to page 0 when they differ.
	 */
	static String lastText = null;

	/**
	 * Reads one line into the caller's buffer, which must hold the whole line (1024 chars in
	 * loadStrings). It stops at '\n' or end of stream and drops '\r'. A backslash is stored, and
	 * if 'n' follows, index-- overwrites it with a real newline, so backslash-n in the file
	 * becomes a line break. An empty line or end of stream returns null.
	 */
	public final static String readLine(InputStreamReader reader, char[] buffer) {
		try {

			boolean repeat = true;
			int index = 0;

			int c;
			boolean slash = false;
			while (repeat) {
				c = reader.read();
				switch (c) {
				case '\\':
					slash = true;
					buffer[index++] = (char) c;
					break;
				case '\n':
				case -1:
					repeat = false;
					break;
				case '\r':
					break;
				default:
					if (slash) {
						slash = false;
						if (c == 'n') {
							index--;
							c = '\n';
							System.out.println("Processing  \\ n");
						}
					}
					buffer[index++] = (char) c;
				}
			}

			if (index == 0) {
				return null;
			}

			return new String(buffer, 0, index);
		} catch (Throwable e) {
			// Passes the IOException on unchecked, so readLine needs no throws clause.
			throw rethrow(e);
		}
	}

	/**
	 * Reads the resource named after the locale code at the root of the jar. Each line is split at
	 * its first space into a key and a value, and the value is lowercased: "level Level" stores
	 * "level" under "level". Any exception ends reading and keeps the entries already read; a
	 * missing resource leaves every text null.
	 */
	public final void loadStrings(String locale) {
		Hashtable hashtable = new Hashtable();
		InputStream inputStream = getClass().getResourceAsStream("/" + locale);
		char[] fileCharBuffer = new char[1024];
		try {
			InputStreamReader inputReader = new InputStreamReader(inputStream,
					midlet.encoding);
			String line;
			// Reading stops at the first empty line as well as at end of stream, since readLine
			// returns null for both.
			while ((line = readLine(inputReader, fileCharBuffer)) != null) {
				int spacePos = line.indexOf(" ", 0);
				String fieldKey = line.substring(0, spacePos).trim();
				String fieldValue = line.substring(spacePos + 1).toLowerCase();
				hashtable.put(fieldKey, fieldValue);
			}
			inputReader.close();
		} catch (Exception e) {
		}

		helpText = (String) hashtable.get("help");
		loseLifeMessages = getStringArray(hashtable, "loselifemsgs");
		imprintLine = (String) hashtable.get("legalline");
		overlayMenuLabels = getStringArray(hashtable, "menus");
		levelsAchievedText = (String) hashtable.get("levelsachieved");
		lostMessage = (String) hashtable.get("losemsg");
		gameCompleteMessage = (String) hashtable.get("winmsg");
		gameCompleteMessage2 = (String) hashtable.get("winmsg2");
		anyKeyText = (String) hashtable.get("pressany");
		// '^' is a line break for drawWrapped, so the prompt to press a key appears after the
		// credits on a line of its own.
		creditsText = (String) hashtable.get("creditxt") + "^+" + anyKeyText;
		soundText = (String) hashtable.get("soundtxt");
		onLabel = (String) hashtable.get("on");
		offLabel = (String) hashtable.get("off");
		levelText = (String) hashtable.get("level");
		pressKeyText = (String) hashtable.get("presskey");
		loadingLabel = (String) hashtable.get("loading");
		menuLabel = (String) hashtable.get("menu");
		backLabel = (String) hashtable.get("back");
		changeLabel = (String) hashtable.get("change");
		resumeLabel = (String) hashtable.get("resume");
		nextLabel = (String) hashtable.get("next");
		livesText = (String) hashtable.get("lives");
		wellDoneText = (String) hashtable.get("welldone");
		exitLabel = (String) hashtable.get("exit");
		pausedLabel = (String) hashtable.get("paused");
		savingLabel = (String) hashtable.get("saving");
		nextLevelText = (String) hashtable.get("nextlevel");
		okLabel = (String) hashtable.get("ok");
		lastGameText = (String) hashtable.get("lastgame");
		fuelCellsText = (String) hashtable.get("fuelcells");
		custardText = (String) hashtable.get("custard");
		slimeText = (String) hashtable.get("slime");
		sparksText = (String) hashtable.get("sparks");
		savePenfoldText = (String) hashtable.get("savepenfold");
		goToDoorText = (String) hashtable.get("gotodoor");
		longJumpText = (String) hashtable.get("longjump");
		muteLabel = (String) hashtable.get("mute");
		languageNames = getStringArray(hashtable, "lang");
	}

	/**
	 * Obtains a list of strings from translation file
	 * 
	 * @param strings
	 *            Hashtable, already loaded with translations
	 * @param key
	 *            name of a comma separated field
	 */
	public final static String[] getStringArray(Hashtable strings, String key) {
		String value = (String) strings.get(key);
		return splitList(value);
	}

	/**
	 * Counts the commas to size the array, then cuts between them: "en,de,fr" has 2 commas, giving
	 * 3 slices "en", "de" and "fr". When no comma remains, the last slice runs to the end of the
	 * string. A string without commas yields one slice.
	 */
	public final static String[] splitList(String value) {
		int stringCount = 1;
		int start = 0;

		int index = start;
		while ((index = value.indexOf(',', index)) != -1) {
			stringCount++;
			index++;
		}

		String[] slices = new String[stringCount];

		start = 0;
		for (int i = 0; i < slices.length; i++) {
			int commaPos = value.indexOf(',', start);
			if (commaPos <= 0)
				commaPos = value.length();
			slices[i] = value.substring(start, commaPos);
			start = commaPos + 1;
		}
		return slices;
	}

	/**
	 * Loads the splash and font images, reads the saved settings, picks a locale, loads its texts,
	 * then creates the player and starts the theme sound.
	 */
	public MainCanvas(GameMIDlet midlet) {
		MainCanvas.midlet = midlet;

		splashImage = TileSet.loadImage("splash");
		tickImage = TileSet.loadImage("ck");

		if (fontImage == null) {
			fontImage = TileSet.loadImage(FONT);
			fontHeight = (short) fontImage.getHeight();
		}

		super.init();

		// Settings record: byte 0 is the reached level count, byte 1 the sound flag and byte 2 the
		// saved locale index, so a non-empty record must hold at least three bytes.
		byte[] locationBuffer = Level.loadRecord("DMMAX", 1);

		levelCount = 1;

		if (locationBuffer != null && locationBuffer.length != 0) {

			levelCount = locationBuffer[0];
			SoundPlayer.playEnabled = locationBuffer[1];
			savedLocale = locationBuffer[2];

		}

		localeCodes = splitList(midlet.localeList);

		String locale;

		// No saved choice: the device locale is cut to its first two letters ("de-DE" gives "de")
		// and used if midlet.localeList contains it, else midlet.locale is used. localeIndex stays
		// 0 when no code matches.
		if (savedLocale == -1) {
			locale = System.getProperty("microedition.locale");
			if (locale != null && !locale.equals("")) {
				locale = locale.substring(0, 2).toLowerCase();
				if (midlet.localeList.indexOf(locale) == -1) {
					locale = midlet.locale;
				}
			} else {
				locale = midlet.locale;
			}

			for (int i = 0; i < localeCodes.length; i++) {
				if (localeCodes[i].equals(locale)) {
					localeIndex = (byte) i;
					break;
				}
			}
		} else {
			// A saved index beyond the list loads the first locale's texts.
			if (savedLocale < localeCodes.length) {
				locale = localeCodes[savedLocale];
			} else {
				locale = localeCodes[0];
			}
			localeIndex = savedLocale;
		}

		loadStrings(locale);

		player = new Player2(this);

		decoImage = TileSet.loadImage("decos");

		soundPlayer.play("theme");

	}

	/**
	 * Runs on the calling thread, normally the key handler. Setting LEVELLOAD and painting at
	 * once, while gameActive is false, shows the loading dialog before the slow Level
	 * construction. Without respawn a new Level is built; with respawn the current level stays and
	 * only the player is reset. gameActive turns true at the end, after which the LEVELLOAD screen
	 * shows the level hint.
	 */
	public final void enterLevel(int levelNumber, boolean respawn,
			boolean continuedGame) {

		this.levelNumber = levelNumber;

		gameActive = false;
		stopped = false;

		if (!respawn) {
			level = null;
		}

		// Entering a level beyond the stored maximum unlocks it: with levelCount 3, entering level
		// 4 saves 4.
		if (levelNumber > levelCount) {
			levelCount++;
			Level.saveSetting(levelCount);
		}

		state = LEVELLOAD;
		repaint();
		serviceRepaints();
		System.gc();

		tickImage = null;

		// A respawn reuses the current level and puts the player back at the saved position.
		if (!respawn) {
			level = new Level(this, this.levelNumber, respawn, continuedGame);
		} else {
			player.x = Player2.groundX;
			player.y = Player2.groundY;
			player.reset();
		}
		soundPlayer.stop();
		System.gc();

		gameActive = true;
	}

	/**
	 * Clears the stop flag before starting, so the new thread runs its loop until stopRequested is
	 * set again.
	 */
	public final void startGameLoop() {
		stopRequested = false;
		gameThread = new Thread(this);
		gameThread.start();
	}

	// Waits while the state is unchanged, up to timeout ms (0 = no limit)
	private void waitState(int condition, long startTime, long timeout,
			int newState) {
		long currTime = 0;
		while (state == condition) {
			if (state == condition && currTime <= timeout) {
				try {
					Thread.yield();
				} catch (Exception ignore) {
				}
			}
			currTime = System.currentTimeMillis() - startTime;
			if (timeout != 0 && currTime > timeout) {
				break;
			}
		}

		if (newState >= 0) {
			state = newState;
		}
	}

	/**
	 * Each pass handles the current state once. GAMEACTIVE steps the level and paints; most other
	 * states only paint, and MENU, GAMEPAUSED and MESSAGE sleep so the loop does not spin. The
	 * timed states SPLASH, BACKDROP and SAVING block in waitState and then move on by themselves.
	 */
	public final void run() {
		running = true;

		while (!stopRequested) {
			long leg = System.currentTimeMillis();

			switch (state) {
			case MENU:
				try {
					Thread.sleep(50L);
				} catch (Exception e) {
				}
				break;
			case LEGAL:
				repaint();
				serviceRepaints();
				break;
			case SPLASH:
				repaint();
				serviceRepaints();
				// The splash stays up to 5000 ms, then the backdrop is shown; the splash image is
				// then dropped, and drawBackdrop reloads the field with the title image.
				waitState(state, leg, 5000L, BACKDROP);
				splashImage = null;
				System.gc();
				break;
			case GAMEACTIVE:
				if (level != null) {
					// nextAction is consumed before level.update, so a death or level finish is
					// handled on the frame after it was requested.
					if (nextAction == LEVELCOMPLETED) {
						flipHero();
					} else if (nextAction == LOSELIFE) {
						loseLife();
					}
					level.update();
					repaint();
					serviceRepaints();
					// Pads each frame to at least 100 ms: a 30 ms frame sleeps 70 ms, and 100 is
					// then taken from player.timeout. A frame slower than 100 ms subtracts its
					// real time, so the respawn timeout of 2000 ms lasts at most 20 frames.
					long elapsed = System.currentTimeMillis() - leg;
					if (elapsed < 100L) {
						long delay = 100L - elapsed;
						try {
							Thread.sleep(delay);
						} catch (InterruptedException ignore) {
						}
						elapsed = 100L;
					}
					player.timeout -= elapsed;
					player.blinkTimer--;
					// Running out of time ends the invincibility after a respawn.
					if (player.timeout <= 0L) {
						player.invincible = false;
					}
				} else {
					Thread.yield();
				}
				break;
			case LOSELIFE:
				// With no lives left the loss screen is skipped and the game over screen follows.
				if (Player2.lives < 1) {
					state = GAMEOVER;
				} else {
					repaint();
					serviceRepaints();
				}
				break;
			case LEVELCOMPLETED:
				repaint();
				serviceRepaints();
				break;
			case LOADINGLEVEL:
				repaint();
				serviceRepaints();
				break;
			case GAMEPAUSED:
				soundPlayer.stop();
				System.gc();
				try {
					Thread.sleep(200L);
				} catch (Exception e) {
				}
				break;
			case GAMEOVER:
				repaint();
				serviceRepaints();
				// Advances the arm animation shown by drawText by one frame per loop pass.
				animFrame = (animFrame + 1) % armAnimation.length;
				break;
			case GAMECOMPLETE:
				winCounter += winCounterStep;
				repaint();
				serviceRepaints();
				animFrame = (animFrame + 1) % armAnimation.length;
				break;
			case LEVELLOAD:
				if (level != null && gameActive) {
					soundPlayer.stop();
					repaint();
					serviceRepaints();
				}
				break;
			case EXITGAME:
				try {
					repaint();
					serviceRepaints();

					// Paints the saving label first, so it is visible while the midlet shuts down.
					midlet.destroyApp(false);
					midlet.notifyDestroyed();
				} catch (Exception e) {
				}
				break;
			case BACKDROP:
				repaint();
				serviceRepaints();
				// Navigating the main menu sets BACKDROP; the screen with the static image stays
				// for 300 ms, then the menu returns.
				waitState(state, leg, 300L, MENU);
				repaint();
				serviceRepaints();
				break;
			case SAVING:
				repaint();
				serviceRepaints();
				waitState(state, leg, 300L, MENU);
				repaint();
				serviceRepaints();
				break;
			case MESSAGE:
				System.gc();
				try {
					Thread.sleep(200L);
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}
		running = false;
	}

	/**
	 * Fills and outlines a rectangle inset by padding on every side, then draws the text from the
	 * top of the text area and the two labels. The clip is reset at the end because drawFontText
	 * leaves it set to the last glyph drawn.
	 */
	public final void drawDialog(Graphics g, int padding, int color,
			String dialogText, String leftButton, String rightButton) {

		g.setClip(0, 0, screenWidth, screenHeight);

		g.setColor(color);
		g.fillRect(padding, padding, screenWidth - padding * 2, screenHeight
				- padding * 2);
		color = 0xFF << 24 | color;
		g.setColor(color);
		g.drawRect(padding, padding, screenWidth - padding * 2, screenHeight
				- padding * 2);

		drawWrapped(g, mainFont, dialogText, -1, Graphics.HCENTER
				| Graphics.TOP, true, true);

		drawButtons(g, leftButton, rightButton);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * lbl1 goes bottom left and lbl2 bottom right, swapped when swapSoftkeys is set; a null label
	 * is not drawn.
	 */
	public final void drawButtons(Graphics g, String lbl1, String lbl2) {
		String temp;

		if (swapSoftkeys) {
			temp = lbl1;
			lbl1 = lbl2;
			lbl2 = temp;
		}

		g.setClip(0, 0, screenWidth, screenHeight);

		if (lbl1 != null) {
			drawFontText(g, mainFont, lbl1, 0, screenHeight - 1,
					Graphics.LEFT | Graphics.BOTTOM, true);
		}

		if (lbl2 != null) {
			drawFontText(g, mainFont, lbl2, screenWidth, screenHeight - 1,
					Graphics.RIGHT | Graphics.BOTTOM, true);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the menu scene from fixed coordinates around a central 87-pixel-wide panel: with a
	 * 176-pixel screen the side parts are (176-87)/2 = 44 wide and the dark window starts at x
	 * (176-47)/2 = 64. The title and icon images are loaded on first use and kept.
	 */
	public final void drawBackdrop(Graphics g) {

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x080934);
		g.fillRect(0, 0, screenWidth, screenHeight);

		int top = 74;
		int floor = top + 80;
		int frameWidth = (screenWidth - 87) / 2;
		int padding = 25;
		int w2 = 47;
		int screenX = (screenWidth - w2) / 2;
		int screenY = top + 13;

		g.setColor(0x734221);
		g.fillRect(frameWidth, top, 87, 80);
		g.setColor(0x4A2929);
		g.fillRect(0, top, frameWidth, 80);
		g.fillRect(screenWidth - frameWidth, top, frameWidth, 80);
		g.setColor(0x080821);
		g.fillRect(0, floor, screenWidth, screenHeight - floor);
		g.setColor(0x521808);
		g.fillRect(0, floor - 10, screenWidth, 10);
		g.setColor(0x734221);
		g.fillRect(0, top, padding, 65);
		g.fillRect(screenWidth - padding, top, padding, 65);
		g.setColor(0);
		g.fillRect(screenX, screenY, w2, 51);

		g.setColor(0xD19167);
		g.drawLine(screenX, screenY + 51 + 1, screenX + 47, screenY + 51 + 1);
		g.drawLine(screenX + 47, screenY, screenX + 47, screenY + 51);
		g.drawLine(0, floor - 10, screenWidth, floor - 10);
		g.drawLine(padding, top, padding, top + 65);
		g.drawLine(0, top + 65, padding, top + 65);
		g.drawLine(frameWidth + 87, top, frameWidth + 87, top + 80);
		g.drawLine(screenWidth - padding, top + 65, screenWidth, top + 65);

		g.setColor(0x4A2929);
		g.drawLine(screenX - 1, screenY, screenX - 1, screenY + 51 + 1);
		g.drawLine(screenX, screenY - 1, screenX + 47, screenY - 1);
		g.drawLine(0, top + 1, screenWidth, top + 1);
		g.drawLine(0, top + 2, screenWidth, top + 2);

		g.setColor(0x222121);
		g.drawLine(frameWidth - 1, top, frameWidth - 1, top + 79);
		g.drawLine(screenWidth - padding, top, screenWidth - padding, top + 65);

		g.setColor(0);
		g.drawLine(0, floor, screenWidth, floor);
		g.drawLine(0, top, screenWidth, top);

		if (splashImage == null) {
			splashImage = TileSet.loadImage("title");
		}
		g.drawImage(splashImage, screenWidth / 2, 5, Graphics.TOP
				| Graphics.HCENTER);

		if (dmicon == null) {
			dmicon = TileSet.loadImage("dmicon");
		}
		g.drawImage(dmicon, 5, 5, Graphics.TOP | Graphics.LEFT);

		g.drawImage(dmicon, screenWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Paints according to state, read once per call. An exception is printed and the rest of the
	 * frame is skipped.
	 */
	public final void drawScreen(Graphics g) {
		try {
			switch (state) {
			case MENU: {
				g.setClip(0, 0, screenWidth, screenHeight);
				// The menu image is a strip with one 39x36 frame per menu entry.
				if (menuImage == null) {
					menuImage = TileSet.loadImage("menu");
				}
				String dialogTxt = null;
				String leftLabel = null;
				String rightLabel = null;
				try {
					drawBackdrop(g);

					if (menuImage != null) {
						// one 39x36 frame per menu entry
						g.setClip(67, 93, 39, 36);
						// Shifting the strip left by iconIndex frames brings the selected frame
						// into the clip window: iconIndex 2 draws the strip at x 67-78 = -11.
						g.drawImage(menuImage, 67 - iconIndex * 39, 93,
								Graphics.TOP | Graphics.LEFT);
					}

					int lineHeight = fontImage.getHeight();
					switch (subState) {
					case MENULEVEL:
					case MENUALLLEVELS: {
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						drawFontText(g, mainFont, levelsAchievedText,
								screenWidth / 2, 5, Graphics.TOP
										| Graphics.HCENTER, false);
						int y = 5 + lineHeight * 2;
						drawFontText(g, mainFont, "1,," + levelCount,
								screenWidth / 2, y, Graphics.TOP
										| Graphics.HCENTER, false);
						drawWrapped(g, mainFont, pressKeyText + " "
								+ levelCount + "^", y + lineHeight * 2
								+ lineHeight, Graphics.TOP | Graphics.HCENTER,
								true, false);
						drawButtons(g, null, backLabel);
						break;
					}
					case MENUCREDITS:
						dialogTxt = creditsText;
						leftLabel = "<>";
						rightLabel = backLabel;
						break;
					case MENUSOUND: {
						String text = soundText + onLabel;
						leftLabel = backLabel;
						rightLabel = changeLabel;
						if (SoundPlayer.playEnabled == 0) {
							text = soundText + offLabel;
						}
						drawFontText(g, mainFont, text, screenWidth / 2, 53,
								Graphics.HCENTER | Graphics.BOTTOM, true);
						drawButtons(g, backLabel, changeLabel);
						dialogTxt = null;
						if (saving) {
							drawFontText(g, mainFont, savingLabel,
									screenWidth / 2, screenHeight,
									Graphics.LEFT | Graphics.BOTTOM, true);
						}
						break;
					}
					case MENUHELP:
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.setColor(0xFFFF00);
						drawWrapped(g, textFont, helpText, -1,
								Graphics.HCENTER | Graphics.TOP, true, false);
						drawButtons(g, "<>", backLabel);
						break;
					case MENULANGUAGE: {
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.setColor(0xFFFF00);
						String text = "<" + languageNames[localeIndex] + ">";
						drawFontText(g, mainFont, text, screenWidth / 2,
								screenHeight / 2, Graphics.HCENTER
										| Graphics.BOTTOM, true);
						drawButtons(g, okLabel, backLabel);
						break;
					}
					default:
						drawFontText(g, mainFont, overlayMenuLabels[iconIndex],
								screenWidth / 2, 53, Graphics.HCENTER
										| Graphics.BOTTOM, true);
						drawButtons(g, okLabel, muteLabel);
						break;
					}

					// Credits are drawn last, as a dialog over the menu page.
					if (dialogTxt != null) {
						drawDialog(g, 2, DIALOG_COLOR, dialogTxt, leftLabel,
								rightLabel);
					}
				} catch (Exception e) {
				}
				break;
			}
			case LEGAL:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (dmicon == null) {
					dmicon = TileSet.loadImage("dmicon");
				}
				g.drawImage(dmicon, 4, 5, Graphics.TOP | Graphics.LEFT);
				drawWrapped(g, textFont, imprintLine, 5 + dmicon.getHeight(),
						Graphics.HCENTER | Graphics.TOP, true, false);
				drawButtons(g, "<>", null);
				break;
			case SPLASH:
				if (splashImage != null) {
					g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				if (tickImage != null) {
					g.drawImage(tickImage, 67, 93, Graphics.TOP | Graphics.LEFT);
				}
				drawButtons(g, null, muteLabel);
				break;
			// The heads-up display cuts two icons from decoImage: the first 20 pixels for lives,
			// and 14 pixels from x 20 for fuel cells, followed by the lives count and the cells
			// still to collect.
			case GAMEACTIVE:
				if (level != null) {
					level.paint(g, this);
					int x = 5;
					int y = screenHeight - 18;
					g.setClip(x, y, 20, 18);
					g.drawImage(decoImage, x, y, Graphics.TOP | Graphics.LEFT);
					String livesTxt = Integer.toString(Player2.lives);
					drawFontText(g, mainFont, livesTxt, x + 20, screenHeight,
							Graphics.LEFT | Graphics.BOTTOM, false);
					int cellsX = screenWidth - 26;
					g.setClip(cellsX, y, 14, 18);
					g.drawImage(decoImage, cellsX - 20, y, Graphics.TOP
							| Graphics.LEFT);
					String cellsTxt = Integer.toString(level.cellCount
							- player.cellsCollected);
					drawFontText(g, mainFont, cellsTxt, cellsX + 14,
							screenHeight, Graphics.LEFT | Graphics.BOTTOM,
							false);
					break;
				}
				// A null level while GAMEACTIVE means the level is still being built.
				drawDialog(g, 2, DIALOG_COLOR, loadingLabel, null, null);
				break;
			case LOSELIFE: {
				level.paint(g, this);
				// The message is picked by lives modulo the list length: 2 lives with 3 messages
				// shows the message at index 2.
				String losemsg = loseLifeMessages[Player2.lives
						% loseLifeMessages.length];
				scrollPage = 0;
				drawWrapped(g, mainFont, losemsg + livesText + Player2.lives
						+ "^^" + anyKeyText + "^", -1, Graphics.HCENTER
						| Graphics.TOP, false, true);
				break;
			}
			case LEVELCOMPLETED:
				level.paint(g, this);
				scrollPage = 0;
				drawWrapped(g, mainFont, wellDoneText + "^^" + livesText
						+ Player2.lives + "^^" + anyKeyText + "^^"
						+ nextLevelText + (levelNumber + 1), -1,
						Graphics.HCENTER | Graphics.TOP, false, true);
				break;
			case LOADINGLEVEL:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawFontText(g, textFont, loadingLabel + " " + levelText,
						screenWidth / 2, screenHeight / 2, Graphics.HCENTER
								| Graphics.TOP, false);
				break;
			case GAMEPAUSED:
				if (level != null) {
					level.paint(g, this);
				}
				drawDialog(g, 2, DIALOG_COLOR, pausedLabel, resumeLabel,
						exitLabel);
				break;
			case GAMEOVER:
				drawText(g, lostMessage, menuLabel, 0);
				break;
			case GAMECOMPLETE:
				// Until winCounter reaches 256 the animation and first message show; after that
				// the closing dialog takes over.
				if (winCounter < 256) {
					drawText(g, gameCompleteMessage, null, 0);
					break;
				}
				drawDialog(g, 2, DIALOG_COLOR, gameCompleteMessage2, "<>",
						menuLabel);
				break;
			case LEVELLOAD:
				// The hint shows only once enterLevel has finished the level; until then the
				// loading dialog is painted.
				if (level != null && gameActive) {
					level.paint(g, this);
					String cellsTxt = (level.cellCount - player.cellsCollected)
							+ " " + fuelCellsText + "^^^^" + anyKeyText
							+ "^^^";
					String hint;
					// hint depends on the kind of level
					switch (level.levelIndex) {
					case 4:
					case 5:
					case 6:
						hint = cellsTxt + custardText;
						break;
					case 7:
						hint = cellsTxt + slimeText;
						break;
					case 8:
						hint = cellsTxt + sparksText;
						break;
					default:
						hint = cellsTxt + longJumpText;
						break;
					}
					drawWrapped(g, textFont, hint, -1, Graphics.HCENTER
							| Graphics.TOP, false, true);
					break;
				}
				drawDialog(g, 2, DIALOG_COLOR, loadingLabel + " " + levelText
						+ " " + levelNumber, null, null);
				break;
			case EXITGAME:
				drawFontText(g, mainFont, savingLabel, screenWidth / 2,
						screenHeight, Graphics.LEFT | Graphics.BOTTOM, true);
				break;
			case BACKDROP:
				drawBackdrop(g);
				if (staticImage == null) {
					staticImage = TileSet.loadImage("static");
				}
				g.drawImage(staticImage, 67, 93, Graphics.TOP | Graphics.LEFT);
				break;
			case SAVING:
				if (level != null) {
					try {
						level.paint(g, this);
					} catch (Exception e) {
					}
				}
				drawDialog(g, 2, DIALOG_COLOR, savingLabel, null, null);
				break;
			case MESSAGE:
				level.paint(g, this);
				drawDialog(g, 2, DIALOG_COLOR, messageText, null, resumeLabel);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the game over or game complete screen: on first use it stops all sound and plays the
	 * laugh, clears and drops the level, and loads the backdrop and arm images. The arm frame
	 * comes from armAnimation[animFrame], which run advances, and the text starts 20 pixels below
	 * the backdrop.
	 */
	public final void drawText(Graphics g, String text, String rightLabel,
			int color) {
		try {
			if (!laughPerformed) {
				soundPlayer.stopAll();
				soundPlayer.play("laugh");
				laughPerformed = true;
			}
			// Since the level is released here, any later game must go through enterLevel, which
			// builds a new one.
			if (level != null) {
				level.clear();
				level = null;
			}
			System.gc();

			g.setClip(0, 0, screenWidth, screenHeight);

			g.setColor(color);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setClip(0, 0, screenWidth, screenHeight);

			if (backdropImage == null) {
				System.gc();
				backdropImage = TileSet.loadImage("bgr");
				armImages[0] = TileSet.loadImage("arm1");
				armImages[1] = TileSet.loadImage("arm2");
				armImages[2] = TileSet.loadImage("arm3");
			}

			int frame = armAnimation[animFrame];
			int x = (screenWidth - backdropImage.getWidth()) / 2;
			g.drawImage(backdropImage, x, 20, Graphics.TOP | Graphics.LEFT);
			g.drawImage(armImages[frame], x, 21, Graphics.TOP | Graphics.LEFT);
			int y = backdropImage.getHeight() + 20;
			drawWrapped(g, textFont, text, y, Graphics.HCENTER | Graphics.TOP,
					true, false);
			drawButtons(g, null, rightLabel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void showGameComplete() {
		gameActive = false;
		state = GAMECOMPLETE;
	}

	/**
	 * Puts the player into mode 5 with an upward push of -9 and a random horizontal direction:
	 * abs(nextInt() % 2) is 0 or 1, giving 1 or -1. Lives drop only while at least one is left, so
	 * the count never goes below 0.
	 */
	public final void loseLife() {
		gameActive = false;
		stopped = false;
		player.mode = 5;
		player.frame = 1;
		player.moveX = (byte) (Math.abs(random.nextInt() % 2) == 0 ? 1 : -1);
		player.moveY = -9;
		if (Player2.lives >= 1) {
			Player2.lives--;
			soundPlayer.play("goodgrief");
		}
		nextAction = GAMEACTIVE;
	}

	/**
	 * Stops the player and puts it into mode 4 when in mode 0, else mode 3, unfreezes the level's
	 * hero and restarts the theme.
	 */
	public final void flipHero() {
		gameActive = false;
		stopped = true;
		player.moveX = 0;
		player.moveY = 0;
		if (player.mode == 0) {
			player.mode = 4;
		} else {
			player.mode = 3;
		}
		level.hero.frozen = false;
		soundPlayer.play("theme");
		nextAction = GAMEACTIVE;
	}

	// Pages wrapped text up or down; false when there is no next page
	public final boolean scrollText(int keyCode) {
		boolean handled = false;
		int action = getGameAction(keyCode);
		if (action != Canvas.UP && action != Canvas.LEFT) {
			if (action == Canvas.DOWN || action == Canvas.RIGHT) {
				if (scrollPage < pageCount - 1) {
					scrollPage++;
					handled = true;
				} else {
					handled = false;
				}
			}
		} else {
			if (scrollPage > 0) {
				scrollPage--;
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * Runs on the event thread. shownState keeps the state that was showing, so the sound toggle
	 * at the end still applies after the switch has moved on to another state.
	 */
	protected final void keyPressed(int keyCode) {
		int shownState = state;
		switch (state) {
		case MENU:
			switch (subState) {
			case MENULEVEL: {
				if (keyCode == -7) {
					subState = MENUMAIN;
					break;
				}
				// Digit keys choose levels counting from KEY_NUM1: pressing 3 gives chosen 2,
				// level 3, if levelCount is at least 3.
				int chosen = keyCode - Canvas.KEY_NUM1;
				if (chosen >= 0 && chosen < levelCount) {
					if (player != null) {
						Player2.lives = 4;
					}
					enterLevel(chosen + 1, false, false);
				}
				break;
			}
			case MENUCREDITS:
				if (!scrollText(keyCode)) {
					subState = MENUMAIN;
				}
				break;
			case MENUSOUND:
				switch (keyCode) {
				case -7:
				case -5:
				case Canvas.KEY_NUM5:
					if (SoundPlayer.playEnabled == 0) {
						SoundPlayer.playEnabled = 1;
						soundPlayer.play("theme");
						break;
					}
					SoundPlayer.playEnabled = 0;
					soundPlayer.stop();
					break;
				case -6:
					// saving is set around a forced paint so the saving label is visible while the
					// settings are written.
					saving = true;
					repaint();
					serviceRepaints();
					Level.saveSetting(levelCount);
					saving = false;
					subState = MENUMAIN;
					break;
				default:
					break;
				}
				break;
			case MENUALLLEVELS: {
				if (keyCode == -7) {
					subState = MENUMAIN;
					break;
				}
				// This page is reached from help with the star key; it offers levels 1 to 8
				// regardless of levelCount, with 10 lives.
				Player2.lives = 10;
				int chosen = keyCode - Canvas.KEY_NUM1;
				if (chosen >= 0 && chosen < 8) {
					enterLevel(chosen + 1, false, false);
				}
				break;
			}
			case MENUHELP:
				switch (keyCode) {
				case -7:
					subState = MENUMAIN;
					break;
				case Canvas.KEY_STAR:
					subState = MENUALLLEVELS;
					break;
				default:
					scrollText(keyCode);
					break;
				}
				break;
			case MENULANGUAGE:
				switch (keyCode) {
				case -7:
					subState = MENUMAIN;
					break;
				case -6:
				case -5:
					// Applies the shown language: loads its texts and writes the settings record.
					savedLocale = localeIndex;
					loadStrings(localeCodes[savedLocale]);
					Level.saveSetting(levelCount);
					subState = MENUMAIN;
					break;
				case -4:
				case -1:
				case Canvas.KEY_NUM2:
				case Canvas.KEY_NUM6:
					localeIndex++;
					localeIndex %= languageNames.length;
					break;
				case -3:
				case -2:
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM8:
					localeIndex--;
					if (localeIndex < 0) {
						localeIndex = (byte) (languageNames.length - 1);
					}
					break;
				default:
					break;
				}
				break;
			default:
				switch (keyCode) {
				case -7:
					if (SoundPlayer.playEnabled == 0) {
						SoundPlayer.playEnabled = 1;
						soundPlayer.play("theme");
						break;
					}
					SoundPlayer.playEnabled = 0;
					soundPlayer.stop();
					break;
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					switch (iconIndex) {
					case 0:
						subState = MENULEVEL;
						break;
					case 1: {
						// Continue: byte 0 of the saved game record is the level to enter; with no
						// record a new game starts at level 1.
						byte[] saved = Level.loadRecord("DM", 1);
						if (player != null) {
							Player2.lives = 3;
						}
						if (saved != null) {
							enterLevel(saved[0], false, true);
							break;
						}
						enterLevel(1, false, false);
						break;
					}
					case 2:
						scrollPage = 0;
						subState = MENUHELP;
						break;
					case 3:
						scrollPage = 0;
						subState = MENUCREDITS;
						break;
					case 4:
						subState = MENUSOUND;
						break;
					case 5:
						// show the legal screen, then quit
						returnState = EXITGAME;
						state = LEGAL;
						break;
					case 6:
						subState = MENULANGUAGE;
						break;
					default:
						break;
					}
					break;
				case -4:
				case -1:
				case Canvas.KEY_NUM2:
				case Canvas.KEY_NUM6:
					// Switching to BACKDROP makes run show the backdrop for 300 ms before the menu
					// comes back. The index wraps: 6 plus one gives 0, and 0 minus one gives 6.
					state = BACKDROP;
					iconIndex++;
					iconIndex %= iconCount;
					break;
				case -3:
				case -2:
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM8:
					state = BACKDROP;
					iconIndex--;
					if (iconIndex < 0) {
						iconIndex = iconCount - 1;
					}
					break;
				default:
					break;
				}
				break;
			}
			repaint();
			serviceRepaints();
			break;
		case LEGAL:
			if (!scrollText(keyCode)) {
				state = returnState;
			}
			break;
		case SPLASH:
			state = MENU;
			break;
		case GAMEACTIVE: {
			if (keyCode == -7) {
				stateBeforeSuspend = GAMEPAUSED;
				state = GAMEPAUSED;
				repaint();
				break;
			}
			int key = keyCode;
			// These four key codes reach the player unchanged; every other key is first mapped to
			// a game action.
			if (key != Canvas.KEY_NUM1 && key != Canvas.KEY_NUM3 && key != -1001 && key != -1002) {
				key = getGameAction(keyCode);
			}
			player.button(key);
			break;
		}
		case LOSELIFE:
			if (player != null) {
				if (Player2.lives > 0) {
					// Respawn: 2000 ms of invincibility, counted down by run, and a blink timer of
					// 100, then the same level is re-entered with respawn set.
					player.timeout = 2000L;
					player.invincible = true;
					player.blinkTimer = 100;
					enterLevel(levelNumber, true, false);
					break;
				}
				state = GAMEOVER;
			}
			break;
		case LEVELCOMPLETED:
			// Levels 1 to 9 are played in turn; finishing level 9 shows the game complete screen.
			if (levelNumber <= 8) {
				enterLevel(levelNumber + 1, false, false);
				break;
			}
			state = GAMECOMPLETE;
			break;
		case GAMEPAUSED:
			if (keyCode == -6) {
				state = GAMEACTIVE;
				break;
			}
			if (keyCode == -7) {
				try {
					// Saves and frees the level before going through the saving screen to the
					// menu; iconIndex 5 leaves the quit entry selected.
					level.save();
					level.clear();
					System.gc();
				} catch (Exception e) {
				}
				iconIndex = iconCount - 2;
				state = SAVING;
				subState = MENUMAIN;
			}
			break;
		case GAMEOVER:
		case GAMECOMPLETE:
			if (keyCode == -7) {
				if (level != null) {
					level.clear();
				}
				soundPlayer.stopAll();
				System.gc();
				state = SAVING;
				subState = MENUMAIN;
				// Clearing the flag lets the next game over or game complete screen play its sound
				// again.
				laughPerformed = false;
				break;
			}
			scrollText(keyCode);
			break;
		case LEVELLOAD:
			state = GAMEACTIVE;
			break;
		case SAVING:
			state = MENU;
			break;
		case MESSAGE:
			if (keyCode == -7) {
				state = GAMEACTIVE;
			}
			break;
		default:
			break;
		}
		// On the legal and splash screens -7 also toggles sound, as well as leaving the screen.
		if ((shownState == LEGAL || shownState == SPLASH) && keyCode == -7) {
			if (SoundPlayer.playEnabled == 0) {
				SoundPlayer.playEnabled = 1;
				soundPlayer.play("theme");
			} else {
				SoundPlayer.playEnabled = 0;
				soundPlayer.stop();
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		keyHeld = false;
	}

	/**
	 * The platform calls showNotify and hideNotify when the canvas is shown or hidden, so leaving
	 * the screen pauses the game and coming back restores the state that was showing.
	 */
	protected final void showNotify() {
		resumeGame();
	}

	protected final void hideNotify() {
		pauseGame();
	}

	public final void pauseGame() {
		// The guard keeps a second pause from storing GAMEPAUSED as the state to return to.
		if (state != GAMEPAUSED) {
			stateBeforeSuspend = state;
			state = GAMEPAUSED;
		}
	}

	public final void resumeGame() {
		if (state == GAMEPAUSED) {
			state = stateBeforeSuspend;
		}
	}

	// Index of a character in the font's glyph list, 0 if missing
	public static final int glyphIndex(char c, char[] glyphs) {
		int index = 0;
		for (int i = 0; i < glyphs.length; i++) {
			if (c == glyphs[i]) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Adds the widths of the glyphs, each the gap between its offset and the next, so offsets must
	 * hold one more entry than glyphs. With offsets {0, 5, 9}, a two-character text using glyphs 0
	 * and 1 is 5 + 4 = 9 wide.
	 */
	public static final int textWidth(String text, Object[] font) {
		short[] offsets = (short[]) font[3];
		char[] glyphs = (char[]) font[2];
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			int glyph = glyphIndex(text.charAt(i), glyphs);
			width += offsets[glyph + 1] - offsets[glyph];
		}
		return width;
	}

	// font: [1] glyph strip image, [2] glyphs, [3] glyph x offsets, [4] height
	protected static final void drawFontText(Graphics g, Object[] font,
			String text, int x, int y, int anchor, boolean shadow) {
		int glyphHeight = ((Integer) font[4]).intValue();
		Image image = (Image) font[1];
		int length = text.length();
		int width = textWidth(text, font);
		int drawX = x;
		int drawY = y;
		// BOTTOM lifts the text by one glyph height; RIGHT and HCENTER shift it left by the full
		// or half width: x 88 with width 40 and HCENTER starts at 68.
		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			drawY -= glyphHeight;
		}
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			drawX = x - width;
		} else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			drawX = x - width / 2;
		}
		short[] offsets = (short[]) font[3];
		char[] glyphs = (char[]) font[2];
		int[] indices = new int[text.length()];
		for (int i = 0; i < indices.length; i++) {
			indices[i] = glyphIndex(text.charAt(i), glyphs);
		}
		g.setColor(0);
		for (int i = 0; i < length; i++) {
			short offset = offsets[indices[i]];
			int glyphWidth = offsets[indices[i] + 1] - offset;
			// Each glyph is cut from the strip by clipping to its cell and drawing the whole strip
			// shifted left by the glyph's offset; the clip is left on the last glyph.
			g.setClip(drawX, drawY, glyphWidth, glyphHeight);
			g.drawImage(image, drawX - offset, drawY, Graphics.TOP
					| Graphics.LEFT);
			drawX += glyphWidth;
		}
	}

	// Draws the current page of a wrapped text; '^' starts a new line
	protected static final void drawWrapped(Graphics g, Object[] font,
			String text, int top, int anchor, boolean fitted,
			boolean clearBackground) {
		int page = scrollPage;
		if (lastText == null || !text.equals(lastText)) {
			lastText = text;
			page = 0;
			scrollPage = 0;
		}
		int lineHeight = ((Integer) font[4]).intValue();
		if (top == -1) {
			top = textTop;
		}
		int x = textLeft;
		int y = top + 2;
		int areaWidth = textRight - textLeft;
		int areaHeight = textBottom - y;
		if (clearBackground) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(textLeft, textTop, areaWidth, textBottom - textTop);
		}
		if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			x += areaWidth / 2;
		}
		int[] breaks = wrapLines(text, font, x, y, areaWidth, areaHeight);
		if (breaks.length > 0) {
			// Same as areaHeight / (lineHeight + 1) in integers: an area 200 high with 9-pixel
			// glyphs holds 20 lines, so 45 lines make 3 pages.
			int linesPerPage = areaHeight * 100 / (lineHeight + 1) / 100;
			pageCount = breaks.length / linesPerPage;
			if (breaks.length % linesPerPage != 0) {
				pageCount++;
			}
			int first = linesPerPage * page;
			if (first > 0) {
				int previousBreak = breaks[first - 1];
			}
			int lineY = y;
			int last = first + linesPerPage;
			int start = 0;
			for (int line = first; line < last; line++) {
				if (line < breaks.length) {
					int end = breaks[line];
					if (line != 0) {
						start = breaks[line - 1];
						// A line ending at '^' has its break on the '^', so the next line skips
						// that character.
						if (text.charAt(start) == '^') {
							start++;
						}
					}
					if (end - start > 0) {
						drawFontText(g, font, text.substring(start, end), x,
								lineY, anchor, false);
						lineY += lineHeight + 1;
					} else {
						// An empty line, as from "^^", moves down only half a line.
						lineY += (lineHeight + 1) / 2;
					}
					// Drawing stops before a line whose bottom would leave the text area.
					if (lineY + lineHeight > y + areaHeight) {
						return;
					}
				}
			}
		} else {
			// Only an empty text has no breaks; it is drawn directly.
			drawFontText(g, font, text, x, y, anchor, false);
		}
	}

	// Returns the character positions where lines end
	protected static final int[] wrapLines(String text, Object[] font, int x,
			int y, int maxWidth, int maxHeight) {
		char[] chars = text.toCharArray();
		short[] offsets = (short[]) font[3];
		char[] glyphs = (char[]) font[2];
		// The first guess allows one break per five characters; the array grows by 20 entries when
		// it fills.
		int[] breaks = new int[chars.length / 5 + 1];
		int lastSpace = 0;
		int widthAtSpace = 0;
		int count = 0;
		int lineWidth = 0;
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == ' ') {
				lastSpace = i;
				widthAtSpace = lineWidth;
			}
			int glyph = glyphIndex(chars[i], glyphs);
			int newWidth = lineWidth + (offsets[glyph + 1] - offsets[glyph]);
			if (chars[i] != '^' && newWidth <= maxWidth) {
				lineWidth = newWidth;
			} else {
				if (chars[i] == '^') {
					breaks[count] = i;
					lineWidth = 0;
				} else {
					// Width overflow breaks at the last space since the previous break, or before
					// this character when there is none.
					if (lastSpace > (count > 0 ? breaks[count - 1] : 0)) {
						breaks[count] = lastSpace;
						// The text after the space moves to the new line, so its width is kept and
						// the width before the space removed.
						lineWidth -= widthAtSpace;
					} else {
						breaks[count] = i;
						lineWidth = 0;
					}
					// The overflowing character is on the new line.
					lineWidth += offsets[glyph + 1] - offsets[glyph];
					widthAtSpace = 0;
				}
				count++;
				if (breaks.length <= count) {
					int[] grown = new int[breaks.length + 20];
					System.arraycopy(breaks, 0, grown, 0, breaks.length);
					breaks = grown;
				}
			}
		}
		// Text after the last break is a last line, which ends with the text.
		if (lineWidth > 0) {
			breaks[count++] = chars.length;
		}
		int[] result = new int[count];
		System.arraycopy(breaks, 0, result, 0, result.length);
		return result;
	}

	/**
	 * The unchecked cast to T is erased at run time, so the exception is thrown unchanged while
	 * the compiler sees no checked exception; the return type lets callers write "throw
	 * rethrow(e)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable thrown) throws T {
		throw (T) thrown;
	}
}
