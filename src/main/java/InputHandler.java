import javax.microedition.lcdui.Graphics;

/**
 * Drawing helper bound to a Graphics: ARGB fills (translucent ones through drawRGB), a colour
 * tint added to those fills, and the transform flags for the next sprite paint.
 */
public class InputHandler {
  private Graphics g;
  private int color = 0xFF000000;
  /**
   * Reused for translucent fills. It grows to the widest fill and never shrinks.
   */
  private int[] row = new int[0];
  /** Tint: alpha scale (255 = unchanged) and offsets added to red, green and blue. */
  int tintA = 255;
  int tintR;
  int tintG;
  int tintB;
  /** Transform (a MIDP Sprite TRANS_ value) for the next sprite paint; 0 = none. */
  int flags;

  public InputHandler() {
  }

  public void bind(Graphics g) {
    this.g = g;
  }

  public void setClip(int x, int y, int w, int h) {
    g.setClip(x, y, w, h);
  }

  public void setColor(int argb) {
    color = argb;
  }

  public void setTint(int a, int r, int gr, int b) {
    tintA = a;
    tintR = r;
    tintG = gr;
    tintB = b;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  private static int clamp(int v) {
    return v < 0 ? 0 : v > 255 ? 255 : v;
  }

  public void fillRect(int x, int y, int w, int h) {
    // Colour alpha is scaled by tintA: 128 with tintA 128 gives 64. The tint offsets are clamped
    // to 0 to 255 per channel.
    int a = (color >>> 24) * tintA / 255;
    int rgb = clamp((color >> 16 & 255) + tintR) << 16 | clamp((color >> 8 & 255) + tintG) << 8 | clamp((color & 255) + tintB);
    // Opaque fills skip the per-row drawRGB.
    if (a >= 255) {
      g.setColor(rgb);
      g.fillRect(x, y, w, h);
      return;
    }
    if (a == 0 || w <= 0) {
      return;
    }
    if (row.length < w) {
      row = new int[w];
    }
    for (int i = 0; i < w; i++) {
      row[i] = a << 24 | rgb;
    }
    for (int j = 0; j < h; j++) {
      // Draws one row per call, with alpha processing on.
      g.drawRGB(row, 0, w, x, y + j, w, 1, true);
    }
  }
}
