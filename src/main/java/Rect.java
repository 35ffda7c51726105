public class Rect {
	public short x, y, w, h;

	// Overlap test: returns true if the two boxes intersect.
	final public static boolean overlaps(
		int x1, int y1,
		int w1, int h1,
		int x2, int y2,
		int w2, int h2) {

		// Boxes with zero or negative width or height never overlap anything.
		if (w1 <= 0 || h1 <= 0 || w2 <= 0 || h2 <= 0)
			return false;

		int xa = (int) x1;
		int xu = (int) y1;
		int xb = (int) x2;
		int xv = (int) y2;
		int right1 = xa + w1;
		int bottom1 = xu + h1;
		int right2 = xb + w2;
		int bottom2 = xv + h2;
		// Edge contact does not count: boxes that only touch, such as right1 equal to x2, are
		// reported as not overlapping.
		return ((right2 < xb) || (right2 > xa)) &&
				((bottom2 < xv) || (bottom2 > xu)) &&
				((right1 < xa) || (right1 > xb)) &&
				((bottom1 < xu) || (bottom1 > xv));
	}

}
