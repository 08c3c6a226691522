/*
 * Loads a resource holding an int count followed by that many modified-UTF-8 strings into the
 * shared static array. Any exception ends loading silently, which can leave null entries or the
 * earlier array.
 */
import java.io.DataInputStream;

public final class StringTable {

    public static String[] strings;

    public StringTable() {
    }

    public static final void loadStrings(String path) {
        try {
            DataInputStream dis = new DataInputStream(
                    TheMain.midlet.getClass().getResourceAsStream("/" + path));

            strings = new String[dis.readInt()];

            for (int i = 0; i < strings.length; ++i) {
                strings[i] = dis.readUTF();
            }

            dis.close();
        } catch (Exception e) {
            return;
        }
    }
}
