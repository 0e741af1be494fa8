import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import javax.microedition.lcdui.Image;

/**
 * A frame set read from a resource entry: an image, its modules and a list of frames that plays
 * as one animation. Entry layout (big-endian, made by tools/MakeResources.java):
 * <pre>
 * u16 pngLength, pngLength bytes of PNG (0: no image)
 * u8 modules, then per module: s16 x, y, width, height, originX, originY
 * u8 frames, then per frame: u8 module, u16 ms, u8 anchors, then per anchor: s16 x, y, width, height
 * </pre>
 * Id -1 gives an empty frame set. When now is false the image is decoded later, by
 * Score.loadNext() or when first drawn.
 */
public class Frame {

    /**
     * Reads as pngLength 0, no modules and no frames: the empty frame set of id -1.
     */
    private static final byte[] EMPTY = new byte[4];

    byte[] png;
    Image image;
    Message[] modules;
    int[] moduleOf;
    int[] times;
    Anchor[][] anchors;
    /**
     * Total play time in ms, the sum of all frame times.
     */
    int length;

    public Frame(int id, boolean now) throws EOFException {
        DataInputStream in = id == -1 ? new DataInputStream(new ByteArrayInputStream(EMPTY))
                : GameScreen.openStream(id);
        try {
            png = new byte[in.readUnsignedShort()];
            in.readFully(png);
            modules = new Message[in.readUnsignedByte()];
            for (int i = 0; i < modules.length; i++) {
                modules[i] = new Message(this, in.readShort(), in.readShort(), in.readShort(),
                        in.readShort(), in.readShort(), in.readShort());
            }
            int count = in.readUnsignedByte();
            moduleOf = new int[count];
            times = new int[count];
            anchors = new Anchor[count][];
            for (int i = 0; i < count; i++) {
                moduleOf[i] = in.readUnsignedByte();
                times[i] = in.readUnsignedShort();
                // Three frames of 100 ms give a length of 300.
                length += times[i];
                anchors[i] = new Anchor[in.readUnsignedByte()];
                for (int j = 0; j < anchors[i].length; j++) {
                    Anchor a = new Anchor(in.readShort(), in.readShort(), in.readShort(), in.readShort());
                    anchors[i][j] = a.width == -1 ? null : a; // width -1: the frame lacks rectangle j
                }
            }
        } catch (IOException e) {
            // the stream holds a byte array, so the only failure is running out of data
            throw new EOFException("frame " + id);
        }
        // With no image, load() does nothing and Message.draw skips drawing.
        if (png.length == 0) {
            png = null;
        } else if (now) {
            load();
        } else {
            // Score.loadNext() or the first draw decodes the image.
            Score.defer(this);
        }
    }

    public Message getModule(int index) {
        return modules[index];
    }

    /** Decodes the image if it is still pending; does nothing once decoded or released. */
    void load() {
        if (png != null) {
            image = Image.createImage(png, 0, png.length);
            // Dropping the bytes makes load one-shot and frees the PNG data.
            png = null;
        }
    }
}
