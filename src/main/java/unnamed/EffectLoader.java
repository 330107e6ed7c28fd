/*
 * Reads the palette table from a stream into the static effects array in one call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The palette frames: n colours, f frames, then f records of n * 3 RGB bytes and the CRC of the
 * PLTE chunk holding them. They are kept as [n, records...], as GameScreen.loadImageFrame takes
 * them. Frame 0 is the player's colour, 1 the enemy's, 2 the flash of a unit that is hit.
 */
public class EffectLoader {

    public static byte[] effects;

    public static void load(DataInputStream in) throws IOException {
        int colours = in.readUnsignedByte();
        int frames = in.readUnsignedByte();
        // Each frame record is colours * 3 RGB bytes plus a 4-byte CRC. For example, 4 colours and
        // 3 frames give 1 + 3 * (12 + 4) = 49 bytes.
        effects = new byte[1 + frames * (colours * 3 + 4)];
        effects[0] = (byte) colours;
        in.readFully(effects, 1, effects.length - 1);
    }
}
