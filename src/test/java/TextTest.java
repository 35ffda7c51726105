import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the strings files and the paged text screens rest on. */
public class TextTest {

	@BeforeClass
	public static void start() {
		// The host first, as MainCanvas loads its font strips when the class is set up; then the
		// main menu, which is not repainted unless a key is pressed, so the paging values stay put.
		Host.menu();
	}

	@Test
	public void splitListCutsAtEachComma() {
		// Empty fields between adjacent commas are kept.
		assertArrayEquals(new String[] { "a", "", "bc" }, MainCanvas.splitList("a,,bc"));
		assertArrayEquals(new String[] { "one entry" }, MainCanvas.splitList("one entry"));
	}

	@Test
	public void readLineDropsCarriageReturnsTurnsEscapedNIntoANewlineAndStopsAtABlankLine() throws Exception {
		InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(
				"help a\\nb\r\nlegal c\\d\n\nafter blank".getBytes("iso-8859-1")), "iso-8859-1");
		char[] buffer = new char[1024];
		// The source holds a backslash and n, which becomes a newline, while other escapes such as
		// \d are left as written.
		assertEquals("help a\nb", MainCanvas.readLine(reader, buffer));
		assertEquals("legal c\\d", MainCanvas.readLine(reader, buffer));
		// The blank line ends reading, so the line after it is never returned.
		assertNull(MainCanvas.readLine(reader, buffer));
	}

	@Test
	public void wrappedTextBreaksAtTheLastFittingSpaceAndAtEachCaretAndPages() {
		// The main font's glyphs are 7 pixels wide, so 35 pixels hold five of them.
		assertArrayEquals(new int[] { 3, 7, 11 }, MainCanvas.wrapLines("aaa bbb ccc^", MainCanvas.mainFont, 0, 0, 35, 100));
		// Each value is the end offset of a line, so two carets in a row give an empty line: 1, 2
		// and 4 end "a", "" and "b".
		assertArrayEquals(new int[] { 1, 2, 4 }, MainCanvas.wrapLines("a^^b", MainCanvas.mainFont, 0, 0, 35, 100));
		// The last line needs no caret; a word too long for a line breaks where it overflows.
		assertArrayEquals(new int[] { 3, 7, 11 }, MainCanvas.wrapLines("aaa bbb ccc", MainCanvas.mainFont, 0, 0, 35, 100));
		assertArrayEquals(new int[] { 1, 6, 11, 12 }, MainCanvas.wrapLines("a aaaaaaaaaa", MainCanvas.mainFont, 0, 0, 35, 100));

		// 30 lines of the small font fill one page of 22 lines and part of a second.
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 30; i++)
			text.append("line ").append(i).append('^');
		Graphics g = Image.createImage(GameView.screenWidth, GameView.screenHeight).getGraphics();
		MainCanvas.drawWrapped(g, MainCanvas.textFont, text.toString(), -1, Graphics.TOP, true, false);
		assertEquals(2, MainCanvas.pageCount);
		assertEquals(0, MainCanvas.scrollPage);
	}

	@Test
	public void scrollTextPagesBackAlwaysAndOnOnlyWhileAPageIsLeft() {
		MainCanvas game = Host.game();
		// pageCount and scrollPage are static and shared with the drawing test, so they are set
		// here first.
		MainCanvas.pageCount = 2;
		MainCanvas.scrollPage = 0;
		assertTrue(game.scrollText(Host.DOWN));
		assertEquals(1, MainCanvas.scrollPage);
		// On the last page a forward key is not taken and the page stays.
		assertFalse(game.scrollText(Host.RIGHT));
		assertEquals(1, MainCanvas.scrollPage);
		assertTrue(game.scrollText(Host.UP));
		// At page 0 a back key is still taken, though the page cannot drop further.
		assertTrue(game.scrollText(Host.LEFT));
		assertEquals(0, MainCanvas.scrollPage);
		assertFalse(game.scrollText(Host.SELECT));
	}
}
