import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font: each glyph is a part of one image. A char the metrics do not hold is drawn with
 * the system font. Metrics stream: int16 glyph count, then per glyph a char (writeChar) and x, y,
 * w, h as int16. Anchors are the Graphics anchors (LEFT/HCENTER/RIGHT, TOP/VCENTER/BOTTOM).
 */
public class Font2 {
  private Image image;
  private Font font;
  private int color;
  private int shadow;
  private char[] chars;
  private short[] rects;
  private int height;

  /**
   * color is the RGB colour of the system-font text; shadow is a colour drawn one pixel below and
   * right of the system-font text when it is not zero.
   */
  public Font2(Image image, DataInputStream metrics, Font font, int color, int shadow) throws IOException {
    this.image = image;
    // A null font falls back to the default font.
    this.font = font == null ? Font.getDefaultFont() : font;
    this.color = color;
    this.shadow = shadow;
    // Null metrics give no glyphs, so every char then uses the system font.
    int count = metrics == null ? 0 : metrics.readShort();
    chars = new char[count];
    rects = new short[count * 4];
    // Line height is the taller of the system font and the tallest glyph. Both are drawn
    // bottom-aligned in it.
    height = this.font.getHeight();
    for (int i = 0; i < count; i++) {
      chars[i] = metrics.readChar();
      for (int j = 0; j < 4; j++) {
        rects[i * 4 + j] = metrics.readShort();
      }
      height = Math.max(height, rects[i * 4 + 3]);
    }
  }

  private int glyph(char c) {
    // Linear search, where the first entry for a char wins.
    for (int i = 0; i < chars.length; i++) {
      if (chars[i] == c) {
        return i;
      }
    }
    return -1;
  }

  public int getHeight() {
    return height;
  }

  public int charWidth(char c) {
    int i = glyph(c);
    return i < 0 ? font.charWidth(c) : rects[i * 4 + 2];
  }

  public int stringWidth(String s) {
    // With no glyphs, the width is measured in one call to the system font.
    if (chars.length == 0) {
      return font.stringWidth(s);
    }
    int w = 0;
    for (int i = 0; i < s.length(); i++) {
      w += charWidth(s.charAt(i));
    }
    return w;
  }

  public void drawChar(Graphics g, char c, int x, int y, int anchor) {
    drawString(g, String.valueOf(c), x, y, anchor);
  }

  public void drawString(Graphics g, String s, int x, int y, int anchor) {
    if (s == null) {
      return;
    }
    if ((anchor & Graphics.HCENTER) != 0) {
      // Halved by shift: a width of 37 moves x left by 18.
      x -= stringWidth(s) >> 1;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= stringWidth(s);
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= height >> 1;
    } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
      y -= height;
    }
    int oldColor = g.getColor();
    g.setFont(font);
    int start = 0;
    // Runs one past the end so the last run of system-font chars is drawn.
    for (int i = 0; i <= s.length(); i++) {
      int gi = i < s.length() ? glyph(s.charAt(i)) : -1;
      if (i < s.length() && gi < 0) {
        continue;
      }
      // draw the run of chars without glyphs before i with the system font
      if (i > start) {
        String run = s.substring(start, i);
        // Bottom-aligned: a line height of 14 and a system height of 11 put the text 3 pixels
        // lower.
        int ty = y + height - font.getHeight();
        // A shadow of 0 means none.
        if (shadow != 0) {
          g.setColor(shadow);
          g.drawString(run, x + 1, ty + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawString(run, x, ty, Graphics.TOP | Graphics.LEFT);
        x += font.stringWidth(run);
      }
      if (gi >= 0) {
        int w = rects[gi * 4 + 2];
        int h = rects[gi * 4 + 3];
        g.drawRegion(image, rects[gi * 4], rects[gi * 4 + 1], w, h, 0, x, y + height - h, Graphics.TOP | Graphics.LEFT);
        x += w;
      }
      start = i + 1;
    }
    // Only the colour is restored, so the Graphics keeps this font set.
    g.setColor(oldColor);
  }

  /** Draws text over several lines, split at the two-character "\n" marker; the anchor applies to the block. */
  public void drawText(Graphics g, String s, int x, int y, int anchor) {
    if (s == null) {
      return;
    }
    Vector lines = new Vector();
    int from = 0;
    // Splits at a backslash followed by n, two characters. A real newline is not a break.
    for (int at; (at = s.indexOf("\\n", from)) >= 0; from = at + 2) {
      lines.addElement(s.substring(from, at));
    }
    lines.addElement(s.substring(from));
    int blockH = height * lines.size();
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= blockH >> 1;
    } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
      y -= blockH;
    }
    // Only the horizontal anchor bits pass on, and each line is placed from its top.
    int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
    for (int i = 0; i < lines.size(); i++) {
      drawString(g, (String) lines.elementAt(i), x, y + i * height, h | Graphics.TOP);
    }
  }
}
