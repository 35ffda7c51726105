/**
 * Axis-aligned box whose overlaps test returns false for any non-positive size, and otherwise
 * needs strict overlap on both axes, so boxes whose edges only touch do not count.
 */
public class Rect {
	public short x, y, w, h;

	// Overlap test: returns true if the two boxes intersect.
	final public static boolean overlaps(
		int x1, int y1,
		int w1, int h1,
		int x2, int y2,
		int w2, int h2) {

		if (w1 <= 0 || h1 <= 0 || w2 <= 0 || h2 <= 0)
			return false;

		int right1 = x1 + w1;
		int bottom1 = y1 + h1;
		int right2 = x2 + w2;
		int bottom2 = y2 + h2;
		return ((right2 < x2) || (right2 > x1)) &&
				((bottom2 < y2) || (bottom2 > y1)) &&
				((right1 < x1) || (right1 > x2)) &&
				((bottom1 < y1) || (bottom1 > y2));
	}

}
