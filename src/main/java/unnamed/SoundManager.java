/*
 * Keeps every tune in memory after load and plays them through one static Player, so starting a
 * tune closes the one before it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The tunes: a count byte, then each as a 2-byte length and a MIDI file. */
public class SoundManager {

    private static byte[][] tunes;
    private static Player player;

    public static void load(DataInputStream in) throws IOException {
        tunes = new byte[in.readUnsignedByte()][];
        for (int i = 0; i < tunes.length; i++) {
            tunes[i] = new byte[in.readUnsignedShort()];
            in.readFully(tunes[i]);
        }
    }

    /** Starts tune index, played loops times; the tune before it is closed. */
    public static void play(int index, int loops) {
        try {
            if (player != null) {
                player.close();
            }
            // Any failure is swallowed, such as an index out of range or a player that can't be
            // made. The previous tune is then already closed and no new one plays.
            player = Manager.createPlayer(new ByteArrayInputStream(tunes[index]), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception ex) {
        }
    }
}
