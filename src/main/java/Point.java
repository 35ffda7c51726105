/*
 * Holds a pair of shorts; the stream constructor reads two ints and narrows each one.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Point {
	public short x, y;

	public Point(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}

	public Point(DataInputStream dis) throws IOException {
		this(
			dis.readInt(),
			dis.readInt()
			);
	}

}
