/*
 * Builds the list of links from config value 5 and steps it through a result code that the caller
 * polls: 0 while open, 1 once a link was requested, 2 after command 13. Keys '2' and '8' move the
 * selection around the list, and '5' or a press opens the entry. reset() must run before each use
 * to rebuild the list and clear the selection and result.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The link list of screen 24: the "!.!"-separated entries of config value 5 (entries set to
 * "none" are left out). Choosing an entry asks the device to open it; command 13 goes back.
 */
public class OptionsMenu {

    private static String[] links = new String[0];
    private static int selected;
    private static int result;

    /**
     * Splits the text at each separator: "a!.!none!.!b" gives {a, b}, and null text gives an empty
     * list.
     */
    public static void reset() {
        Vector list = new Vector();
        String text = GameScreen.getDeviceInfo(5);
        int index = 0;
        while (text != null && index < text.length()) {
            int end = text.indexOf("!.!", index);
            if (end == -1) {
                end = text.length();
            }
            String link = text.substring(index, end);
            if (!link.equals("none")) {
                list.addElement(link);
            }
            // Skips the separator; past the end of the text the loop stops, so a trailing
            // separator adds no empty entry.
            index = end + "!.!".length();
        }
        links = new String[list.size()];
        list.copyInto(links);
        selected = 0;
        result = 0;
    }

    /** Returns 0 while the list is open, 1 once a link was opened, 2 after back. */
    public static int update(int ms) {
        return result;
    }

    /**
     * Any failure of the platform request is ignored; the result is 1 either way.
     */
    private static void open(int index) {
        try {
            AppHost.getInstance().platformRequest(links[index]);
        } catch (Exception e) {
        }
        result = 1;
    }

    /**
     * Rows start a quarter of the way down the play area, each one text line plus 6 pixels high.
     */
    private static int top() {
        return GameScreen.getPlayAreaHeight() / 4;
    }

    private static int rowHeight() {
        return GameScreen3.textFont.getHeight() + 6;
    }

    public static void paint(Graphics g) {
        int x = GameScreen.getCanvasWidth() / 2;
        for (int i = 0; i < links.length; i++) {
            int y = top() + i * rowHeight();
            if (i == selected) {
                g.setColor(0xFFFFFF);
                g.drawRect(4, y, GameScreen.getCanvasWidth() - 9, rowHeight() - 1);
            }
            GameScreen3.textFont.drawString(g, links[i], x, y + 3, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public static void keyEvent(int code, int type) {
        if (type == 3) {
            if (code == 13) {
                result = 2;
            }
        } else if (type != 1 && links.length > 0) {
            int key = GameScreen.mapKeyCode(code);
            if (key == '2') {
                // Moves up and wraps: with 3 links, 0 goes to 2.
                selected = (selected + links.length - 1) % links.length;
            } else if (key == '8') {
                selected = (selected + 1) % links.length;
            } else if (key == '5' && type == 0) {
                open(selected);
            }
        }
    }

    public static void pointerEvent(int x, int y, int type) {
        // Integer division rounds toward zero, so a y just above the list would give row 0; the y
        // >= top() test rules it out.
        int row = (y - top()) / rowHeight();
        if (type == 0 && y >= top() && row < links.length) {
            selected = row;
            open(row);
        }
    }
}
