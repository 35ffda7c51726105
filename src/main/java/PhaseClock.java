public class PhaseClock {
    public byte highPhase;
    public byte lowPhase;
    public short seedA;
    public short seedB;

    public PhaseClock(short a, short b) {
        this.seedA = a;
        this.seedB = b;
    }

    // Only tile types 8, 9 and 12 step the clock; lowPhase carries over into highPhase.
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
                lowPhase++;
                // lowPhase wraps at this entry's keys count and highPhase at its coins count, both
                // resetting to zero.
                if (lowPhase >= def.keys) {
                    lowPhase = 0;
                    highPhase++;
                    if (highPhase >= def.coins) {
                        highPhase = 0;
                    }
                }
                break;
        }
    }
}
