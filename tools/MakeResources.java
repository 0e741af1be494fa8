import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Makes the resources under src/main/resources: the placeholder string archives l0_0 and l1_0,
 * and the resource archives r1 and r12.
 * Run from the project folder: java tools/MakeResources.java
 *
 * l0_0, l1_0: two placeholder languages, x0 and x1. Each string names its id and carries the
 * format tokens the code fills in; string 0 is the language's name and string 1 its code. No
 * wording is invented.
 * r1: blank font images with metrics that hold no glyphs (e2-e9), empty MIDI files (e10-e14) and
 * a frame set in the layout Frame.java reads for every entry the code loads: one-colour
 * placeholder art (transparent where it would cover the screen) at sizes that fit 240 x 320,
 * with the frame counts, rectangles and timings the callers rely on. Other entries are empty.
 * r12: entry 47 turns the per-language resource remap off.
 */
public class MakeResources {

    /**
     * These ids skip the default 24 x 24 placeholder below. Any of them that no later call sets
     * stays an empty entry in r1.
     */
    static final int[] UNUSED = {26, 29, 37, 38, 47, 48, 60, 63, 65, 83, 94, 102, 118, 130, 133, 134,
            135, 137, 138, 139, 153, 170, 172, 186, 187, 195, 196};
    /**
     * The five music entries e10-e14 all point at this same array.
     */
    static final byte[] MIDI = {0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
            0x4D, 0x54, 0x72, 0x6B, 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    static byte[][] r1 = new byte[200][];

    static final int STRINGS = 451;
    static final int[] ONE_VALUE = {24, 116, 117, 119, 147, 214, 215, 216, 217, 218, 281, 282, 292, 293, 297, 299, 363};
    static final int[] TWO_VALUES = {211, 212};
    static final int[] FOUR_VALUES = {220, 221};
    static final int[] AMOUNT_LINE = {51, 52};

    public static void main(String[] args) throws IOException {
        strings();
        // Every entry starts as an empty array because writeArchive reads the length of each one
        // and would fail on null. Later sprite, centred and put calls overwrite these defaults.
        // Ids 0, 1 and 15-21 stay empty.
        for (int id = 0; id < 200; id++) {
            r1[id] = new byte[0];
            if (id >= 22 && !contains(UNUSED, id)) {
                centred(id, 24, 24, 1, 100);
            }
        }
        // The fonts sit in pairs: image ids 2, 4, 6, 8 and their two-byte, all-zero metrics at 3,
        // 5, 7, 9.
        for (int id = 2; id <= 8; id += 2) {
            r1[id] = png(8, 8);
            r1[id + 1] = new byte[2];
        }
        for (int id = 10; id <= 14; id++) {
            r1[id] = MIDI;
        }
        // full-screen layers drawn from their top-left corner
        int[] layers = {189, 190, 191, 168, 179, 180, 178, 164, 181, 145, 129, 108, 166, 165};
        for (int i = 0; i < layers.length; i++) {
            sprite(layers[i], 240, 320, 1, 0, 0, 100, null);
        }
        sprite(136, 240, 320, 4, 0, 0, 100, null);
        sprite(132, 240, 320, 1, 0, 0, 100, new int[][] {{20, 200, 0, 0}, {20, 220, 0, 0}});
        sprite(51, 240, 320, 1, 0, 0, 100, points(18));
        sprite(80, 240, 320, 1, 0, 0, 100, points(14));
        sprite(193, 240, 320, 1, 120, 160, 100, null);
        sprite(194, 240, 320, 1, 120, 160, 100, null);
        // slot machines: reel regions 0..2 (0..3), and the window region 13 on e117
        int[][] reels = new int[14][];
        for (int i = 0; i < 14; i++) {
            // The reels sit at x = 10, 90 and 170, each 60 wide, so the last one ends at 230 and
            // stays inside 240. Regions 3-12 are zero-sized.
            reels[i] = i < 3 ? new int[] {10 + 80 * i, 40, 60, 100} : new int[] {0, 0, 0, 0};
        }
        reels[13] = new int[] {10, 20, 220, 140};
        sprite(117, 240, 200, 1, 0, 0, 100, reels);
        sprite(90, 240, 200, 1, 0, 0, 100, new int[][] {reels[0], reels[1], reels[2]});
        // These are four reels 56 wide at x = 4, 63, 122 and 181; the last one ends at 237.
        sprite(155, 240, 200, 1, 0, 0, 100, new int[][] {{4, 40, 56, 100}, {63, 40, 56, 100},
                {122, 40, 56, 100}, {181, 40, 56, 100}});
        int[] machine = {84, 124, 157, 81, 150, 142, 143, 149, 141, 148, 158, 144, 152, 160};
        for (int i = 0; i < machine.length; i++) {
            sprite(machine[i], 240, 200, 1, 0, 0, 100, null);
        }
        int[] overlays = {151, 163, 154, 146, 119};
        for (int i = 0; i < overlays.length; i++) {
            sprite(overlays[i], 240, 200, 4, 0, 0, 100, null);
        }
        int[] characters = {95, 97, 98, 101, 125, 120, 159, 156, 161};
        for (int i = 0; i < characters.length; i++) {
            sprite(characters[i], 60, 60, 4, 0, 0, 150, null);
        }
        // multiplier pick: frame k holds only rectangle k (width -1 marks a missing one)
        int[] pick = {60, 60, 0, 0};
        // Frame k lists k padding rectangles before its own, so the reel region keeps index k in
        // every frame.
        int[] none = {0, 0, -1, 0};
        put(123, new int[][] {pick, pick, pick}, 150,
                new int[][][] {{reels[0]}, {none, reels[1]}, {none, none, reels[2]}});
        sprite(116, 40, 200, 1, 0, 0, 100, null);
        sprite(122, 40, 200, 1, -200, 0, 100, null);
        int[] symbols = {91, 121, 162, 140};
        for (int i = 0; i < symbols.length; i++) {
            sprite(symbols[i], 56, 30, 6, 0, 0, 100, null);
        }
        int[] spins = {82, 115, 147};
        for (int i = 0; i < spins.length; i++) {
            sprite(spins[i], 56, 90, 4, 0, 0, 50, null);
        }
        int[][] holds = new int[3][];
        for (int i = 0; i < 3; i++) {
            // Hold i has its origin 80 px further left for each reel. For example, i = 2 gives
            // {60, 12, -170, -150}.
            holds[i] = new int[] {60, 12, -10 - 80 * i, -150};
        }
        put(89, holds, 100, null);
        // cards, coins and pile animations
        centred(58, 30, 40, 53, 100);
        int[] cardSized = {24, 71, 110, 30, 73, 111};
        for (int i = 0; i < cardSized.length; i++) {
            centred(cardSized[i], 30, 40, 1, 100);
        }
        int[] piles = {54, 56, 32, 45, 76, 68, 40, 31, 69, 43, 33, 35, 72, 44, 25, 126, 127, 128,
                114, 107, 112, 109, 113};
        for (int i = 0; i < piles.length; i++) {
            centred(piles[i], 30, 40, 6, 50);
        }
        centred(106, 30, 40, 4, 60);
        centred(105, 120, 40, 10, 100);
        centred(183, 30, 8, 4, 150);
        centred(182, 30, 10, 1, 100);
        centred(74, 24, 24, 10, 100);
        sprite(39, 240, 30, 1, 0, 0, 100, null);
        // seat block at (48, H-48): seat s centred 40*s to the right, its label box above it
        int[][] seats = new int[10][];
        int[][][] seatOffsets = new int[10][][];
        int[][] bubbles = new int[5][];
        int[][][] bubbleOffsets = new int[5][][];
        for (int f = 0; f < 10; f++) {
            // Two frames share each seat: frames 0-1 are seat 0 and frames 8-9 are seat 4. Seat 2
            // gets origin x 18 - 80 = -62 and offset x 80.
            int s = f / 2;
            seats[f] = new int[] {36, 36, 18 - 40 * s, 18};
            seatOffsets[f] = new int[][] {{0, 0, 40 * s, 0}};
            if (f < 5) {
                bubbles[f] = new int[] {40, 20, 20 - 40 * f, 44};
                // Bubble f has origin x 20 - 40f and offset (40f - 20, -24). For example, f = 1
                // gives origin x -20 and offset (20, -24).
                bubbleOffsets[f] = new int[][] {{0, 0, 40 * f - 20, -24}};
            }
        }
        put(34, seats, 100, seatOffsets);
        put(53, bubbles, 100, bubbleOffsets);
        centred(49, 24, 16, 30, 100);
        // status labels: rows 0 and 1 at the left, at the right, and one centred
        put(169, new int[][] {{20, 14, 0, 0}, {20, 14, 0, -14}, {20, 14, 20, 0}, {20, 14, 20, -14},
                {20, 14, 10, 0}}, 100, null);
        int[] buttons = {78, 41, 176, 175, 174, 177};
        for (int i = 0; i < buttons.length; i++) {
            centred(buttons[i], 40, 16, 1, 100);
        }
        // border tiles: top row drawn from the top, bottom row from the bottom
        int[][] tiles = new int[6][];
        for (int i = 0; i < 6; i++) {
            // Tiles 3-5 take an origin y of 10, the full tile height, so they anchor at their
            // bottom edge.
            tiles[i] = new int[] {20, 10, 0, i < 3 ? 0 : 10};
        }
        put(70, tiles, 100, null);
        put(100, tiles, 100, null);
        centred(104, 60, 30, 1, 100);
        // menus and title art
        sprite(85, 200, 40, 1, 100, 0, 100, null);
        sprite(99, 60, 80, 1, 0, 0, 100, null);
        put(173, new int[][] {{8, 10, 0, 0}, {16, 10, 0, 0}, {8, 10, 8, 0}}, 100, null);
        centred(131, 32, 32, 1, 100);
        centred(197, 16, 24, 1, 100);
        centred(198, 16, 24, 1, 100);
        centred(50, 24, 24, 4, 100);
        centred(87, 8, 8, 4, 100);
        centred(185, 48, 48, 20, 100);
        centred(199, 160, 24, 1, 100);
        centred(171, 120, 60, 1, 100);
        centred(167, 200, 100, 1, 100);
        centred(86, 40, 40, 4, 250);
        centred(93, 40, 40, 4, 250);
        centred(96, 40, 40, 4, 250);
        centred(103, 30, 30, 4, 250);
        centred(184, 120, 80, 12, 100);
        centred(192, 120, 80, 1, 100);
        sprite(92, 40, 30, 1, 0, 0, 100, null);
        sprite(88, 30, 30, 6, 30, 30, 100, new int[][] {{-30, -30, 30, 30}});
        sprite(188, 140, 200, 1, 0, 0, 100, new int[][] {{10, 10, 40, 30}, {90, 40, 40, 30},
                {10, 80, 40, 30}, {90, 120, 40, 30}, {50, 160, 40, 30}});
        // roulette: number strips from the top-left corner, table pieces centred
        int[][] strips = {{67, 10}, {52, 10}, {55, 10}, {22, 1}, {27, 4}};
        for (int i = 0; i < strips.length; i++) {
            sprite(strips[i][0], 200, 30, strips[i][1], 0, 0, 100, null);
        }
        sprite(28, 60, 30, 4, 0, 0, 100, null);
        centred(59, 10, 16, 10, 100);
        centred(77, 40, 20, 3, 100);
        centred(36, 20, 20, 14, 100);
        centred(57, 16, 16, 5, 100);
        centred(42, 20, 20, 3, 100);
        int[] counters = {66, 64, 46, 61};
        for (int i = 0; i < counters.length; i++) {
            centred(counters[i], 40, 20, 10, 500);
        }
        writeArchive("src/main/resources/r1", r1);
        byte[][] r12 = new byte[48][];
        // r12 has 48 entries, ids 0-47. Only entry 47 holds data: a writeUTF string.
        for (int id = 0; id < 47; id++) {
            r12[id] = new byte[0];
        }
        ByteArrayOutputStream remap = new ByteArrayOutputStream();
        new DataOutputStream(remap).writeUTF("void");
        r12[47] = remap.toByteArray();
        writeArchive("src/main/resources/r12", r12);
    }

    /**
     * The origin is the integer half-size. An odd size would round down, for example w = 25 gives
     * 12.
     */
    static void centred(int id, int w, int h, int frames, int ms) throws IOException {
        sprite(id, w, h, frames, w / 2, h / 2, ms, null);
    }

    /** Frames that each show their own w x h module drawn from (ox, oy), all with the same rects. */
    static void sprite(int id, int w, int h, int frames, int ox, int oy, int ms, int[][] rects)
            throws IOException {
        // Every frame gets the same rects array object, not a copy. Null means the frames carry no
        // rectangles.
        int[][] modules = new int[frames][];
        int[][][] perFrame = new int[frames][][];
        for (int i = 0; i < frames; i++) {
            modules[i] = new int[] {w, h, ox, oy};
            perFrame[i] = rects;
        }
        put(id, modules, ms, perFrame);
    }

    /** Module i = {w, h, originX, originY} at the image's corner; frame i shows module i. */
    static void put(int id, int[][] modules, int ms, int[][][] rects) throws IOException {
        // All modules cut from one image, sized to the largest module, and each module starts at
        // its corner (0, 0). So a smaller module shows the top-left part of it.
        int w = 0;
        int h = 0;
        for (int i = 0; i < modules.length; i++) {
            w = Math.max(w, modules[i][0]);
            h = Math.max(h, modules[i][1]);
        }
        byte[] image = png(w, h);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeShort keeps only the low 16 bits, so the PNG must stay under 65536 bytes.
        out.writeShort(image.length);
        out.write(image);
        // The module and frame counts are single bytes, so at most 255 are written correctly; e58
        // uses 53.
        out.writeByte(modules.length);
        for (int i = 0; i < modules.length; i++) {
            out.writeShort(0);
            out.writeShort(0);
            for (int j = 0; j < 4; j++) {
                out.writeShort(modules[i][j]);
            }
        }
        out.writeByte(modules.length);
        for (int i = 0; i < modules.length; i++) {
            out.writeByte(i);
            out.writeShort(ms);
            // A missing list, or a missing entry in it, gives a frame with zero rectangles. A
            // non-null list must have at least one entry per module.
            int[][] list = rects == null || rects[i] == null ? new int[0][] : rects[i];
            out.writeByte(list.length);
            for (int j = 0; j < list.length; j++) {
                for (int k = 0; k < 4; k++) {
                    out.writeShort(list[j][k]);
                }
            }
        }
        r1[id] = bytes.toByteArray();
    }

    /** Points spread over a 240 x 320 table. */
    static int[][] points(int count) {
        int[][] list = new int[count][];
        for (int i = 0; i < count; i++) {
            list[i] = new int[] {30 + (i % 5) * 45, 40 + (i / 5) * 70, 0, 0};
        }
        return list;
    }

    /** One-colour PNG; art that would cover most of the screen is transparent. */
    static byte[] png(int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Colour 0 is fully transparent. Only images at least 200 x 150 get it, such as the 240 x
        // 200 and 240 x 320 layers; 200 x 100 stays grey.
        int colour = w >= 200 && h >= 150 ? 0 : 0xFFB0B0B0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void strings() throws IOException {
        for (int language = 0; language < 2; language++) {
            String code = "x" + language;
            byte[][] entries = new byte[STRINGS][];
            for (int id = 0; id < STRINGS; id++) {
                // Other strings read like "x1:57", which shows the language and the id.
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
                    // The Java escape "\\n" writes a backslash and the letter n, not a line break.
                    text += "\\n$";
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // writeUTF prefixes a two-byte length and encodes in modified UTF-8, so each entry
                // is 2 bytes longer than its ASCII text.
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
        // The header holds size and count (4 bytes each) plus one 4-byte offset per entry. So with
        // 200 entries the data starts at byte 808.
        int offset = 8 + 4 * entries.length;
        DataOutputStream out = new DataOutputStream(new FileOutputStream(path));
        // size is the length of the whole file, header included.
        int size = offset;
        for (int i = 0; i < entries.length; i++) {
            size += entries[i].length;
        }
        out.writeInt(size);
        out.writeInt(entries.length);
        for (int i = 0; i < entries.length; i++) {
            // Offsets count from the start of the file. An empty entry shares its offset with the
            // next one, so an entry's length is the gap to the next offset, or to size for the
            // last entry.
            out.writeInt(offset);
            offset += entries[i].length;
        }
        for (int i = 0; i < entries.length; i++) {
            out.write(entries[i]);
        }
        out.close();
    }
}
