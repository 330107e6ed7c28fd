/*
 * Reads the whole table from the stream at once. length is the count read, and get goes straight
 * to the array.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** A count byte followed by that many strings in readUTF form. */
public class StringTable {

    public int length;
    private String[] strings;

    public StringTable(DataInputStream in) throws IOException {
        length = in.readUnsignedByte();
        strings = new String[length];
        for (int i = 0; i < length; i++) {
            strings[i] = in.readUTF();
        }
    }

    public String get(int i) {
        return strings[i];
    }
}
