/*
 * Reads the map's column and row counts, one unsigned byte each, so each lies between 0 and 255.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** The map's size in cells. */
public class MapData {

    public int cols;
    public int rows;

    public MapData(DataInputStream in) throws IOException {
        cols = in.readUnsignedByte();
        rows = in.readUnsignedByte();
    }
}
