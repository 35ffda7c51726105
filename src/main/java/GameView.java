import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas under MainCanvas: a fixed 176 x 208 screen, the sound player, the two
 * bitmap fonts, and paint handing on to drawScreen.
 */
public abstract class GameView extends Canvas {

	/**
	 * The screen size is fixed here, whatever the device reports, and every layout in the game is
	 * worked out against these two numbers.
	 */
	public static final int screenWidth = 176;
	public static final int screenHeight = 208;

	public static SoundPlayer soundPlayer;

	// font: [1] glyph strip image, [2] glyphs, [3] glyph x offsets, [4] height
	static Object[] mainFont;
	static Object[] textFont;

	// The glyphs of both strips in strip order, all the same width; strings are loaded lowercased.
	static final String GLYPHS = " abcdefghijklmnopqrstuvwxyz0123456789.,:;!?'-+<>()/%"
			+ "\u00e0\u00e1\u00e2\u00e4\u00e3\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee"
			+ "\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f5\u00f9\u00fa\u00fb\u00fc\u00df\u00a1\u00bf";

	/**
	 * This starts off, so the left and right soft keys keep their usual sides.
	 */
	boolean swapSoftkeys = false;

	public GameView() {
		setFullScreenMode(true);
	}

	/**
	 * Builds the fonts from the loaded glyph strips and registers the sounds.
	 */
	public void init() {
		// This needs MainCanvas.fontImage and smallFontImage to be loaded already, because the
		// glyph width comes from the strip's width.
		mainFont = buildFont(MainCanvas.fontImage);
		textFont = buildFont(MainCanvas.smallFontImage);

		soundPlayer = new SoundPlayer();
		soundPlayer.registerSound("theme", "/theme.wav", "audio/x-wav", true, -1);
		soundPlayer.registerSound("laugh", "/laugh.wav", "audio/x-wav", true, 1);
		soundPlayer.registerSound("goodgrief", "/goodgrief.wav", "audio/x-wav", true, 1);
		soundPlayer.registerSound("pickup", "/pickup.wav", "audio/x-wav", true, 1);
	}

	/**
	 * All glyphs are the same width, so the strip is cut into even slices. Integer division drops
	 * any spare pixels at the right edge. For example, a strip 790 wide cut into 79 glyphs gives
	 * slices of 10, and offsets of 0, 10, ... 790.
	 */
	private static Object[] buildFont(Image strip) {
		char[] glyphs = GLYPHS.toCharArray();
		// This has one more entry than there are glyphs, so glyph i runs from offsets[i] to
		// offsets[i + 1].
		short[] offsets = new short[glyphs.length + 1];
		int glyphWidth = strip.getWidth() / glyphs.length;
		for (int i = 1; i < offsets.length; i++) {
			offsets[i] = (short) (offsets[i - 1] + glyphWidth);
		}
		// Slot 0 is left null, so the entries line up with the [1] to [4] layout above.
		return new Object[] { null, strip, glyphs, offsets, new Integer(strip.getHeight()) };
	}

	protected void paint(Graphics g) {
		drawScreen(g);
	}

	public abstract void drawScreen(Graphics g);
}
