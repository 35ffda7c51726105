public class PhaseClock {
    public byte frame;
    public byte tick;
    public short column;
    public short row;

    public PhaseClock(short column, short row) {
        this.column = column;
        this.row = row;
    }

    // Only tile types 8, 9 and 12 step the clock; tick carries over into frame.
    public final void advance(short key) {
        if (TileMap.tileTypes == null) {
            return;
        }
        if (TileMap.tileTypes.length <= 0) {
            return;
        }
        // The key must be non-negative, because a negative remainder would index the array out of
        // bounds.
        short phase = (short) (key % TileMap.tileTypes.length);
        SaveState def = TileMap.tileTypes[phase];
        switch (phase) {
            case 8:
            case 9:
            case 12:
                tick++;
                // tick wraps at this entry's frameDelay and frame at its frames count, both
                // resetting to zero.
                if (tick >= def.frameDelay) {
                    tick = 0;
                    frame++;
                    if (frame >= def.frames) {
                        frame = 0;
                    }
                }
                break;
        }
    }
}
