import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes the placeholder string archives l0_0 and l1_0 under src/main/resources.
 * Run from the project folder: java tools/MakeStrings.java
 *
 * Each string names its id and carries the format tokens the code fills in; string 0 is the
 * language's name and string 1 its code. No wording is invented.
 */
public class MakeStrings {

    static final int COUNT = 451;
    static final int[] ONE_VALUE = {24, 116, 117, 119, 147, 214, 215, 216, 217, 218, 281, 282, 292, 293, 297, 299, 363};
    static final int[] TWO_VALUES = {211, 212};
    static final int[] FOUR_VALUES = {220, 221};
    static final int[] AMOUNT_LINE = {51, 52};

    public static void main(String[] args) throws IOException {
        for (int language = 0; language < 2; language++) {
            String code = "x" + language;
            byte[][] entries = new byte[COUNT][];
            for (int id = 0; id < COUNT; id++) {
                String text = code + ":" + id;
                if (id == 0) {
                    text = "Language " + code;
                } else if (id == 1) {
                    text = code;
                } else if (contains(ONE_VALUE, id)) {
                    text += " %U";
                } else if (contains(TWO_VALUES, id)) {
                    text += " %0U %1U";
                } else if (contains(FOUR_VALUES, id)) {
                    text += " %0U %1U %2U %3U";
                } else if (contains(AMOUNT_LINE, id)) {
                    text += "\\n$";
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                new DataOutputStream(bytes).writeUTF(text);
                entries[id] = bytes.toByteArray();
            }
            writeArchive("src/main/resources/l" + language + "_0", entries);
        }
    }

    static boolean contains(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** The archive layout GameScreen.loadArchive reads: size, count, start offsets, data. */
    static void writeArchive(String path, byte[][] entries) throws IOException {
        int offset = 8 + 4 * entries.length;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(header);
        int size = offset;
        for (int i = 0; i < entries.length; i++) {
            size += entries[i].length;
        }
        out.writeInt(size);
        out.writeInt(entries.length);
        for (int i = 0; i < entries.length; i++) {
            out.writeInt(offset);
            offset += entries[i].length;
            body.write(entries[i]);
        }
        FileOutputStream file = new FileOutputStream(path);
        header.writeTo(file);
        body.writeTo(file);
        file.close();
    }
}
