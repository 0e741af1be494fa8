import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A form or text panel: items at indices 0..n, each of type 0 (selectable) or 1 (text), or a
 * slider, choice or dual item, with a label (wrapped at the width; the two characters "\n" break
 * a line), optional images or a Sprite icon, and an action. Focus skips text and empty items.
 * Keys are game keys after GameScreen.mapKeyCode: '2'/'8' move the focus (or scroll text),
 * '4'/'6' change the focused slider or choice. Also the static drawing helpers.
 */
public class Painter {
  /**
   * Index 0 is -1. As a focus colour it draws no bar, and as a panel it turns the panel off.
   */
  private static final int[] PALETTE = {-1, 0xFFFFFF, 0x000000, 0x808080, 0x0060C0, 0xFFCC00};
  /**
   * Used for any role whose form font is null.
   */
  private static Font2[] defaultFonts = new Font2[3];

  private static class Item {
    int type;
    int kind; // 0 plain, 1 slider, 2 choice
    String label;
    String label2;
    String[] options;
    Image[] images;
    Image[] images2;
    Sprite icon;
    Sprite icon2;
    int action;
    int value;
    int min;
    int max;
    Font2 font;
    /**
     * Blink steps in ms. Null never blinks.
     */
    int[] anim;
    /**
     * lines, y and h are set by layout. y counts from the top of the content, not the screen.
     */
    String[] lines;
    int y;
    int h;
  }

  private Vector items = new Vector();
  private Font2[] fonts = new Font2[3];
  private int mode;
  private boolean boxed;
  private int align = Graphics.HCENTER;
  private int gap = 1;
  private int padX = 2;
  private int padY = 2;
  private int spacing;
  private int x;
  private int y;
  private int w;
  private int h;
  private int panelColor = 0xFFFFFF;
  private int borderColor = 0;
  private int focusColor = 0xFFCC00;
  /**
   * -1 means no focusable item, and keys then scroll the text instead.
   */
  private int focus = -1;
  /**
   * Pixels scrolled. scrollBy keeps it within 0 to contentH - h.
   */
  private int scrollY;
  private int contentH;
  /**
   * Set by anything that changes sizes. Layout then runs on the next input or paint.
   */
  private boolean dirty = true;
  private String title;
  private Image titleImage;
  private Sprite titleIcon;
  private int titleAlign;
  private String[] titleLines;
  /**
   * Direction -1, 0 or 1 of a held '2' or '8' key scrolling a text-only form.
   */
  private int held;
  /**
   * Last pointer y. A drag scrolls by the difference.
   */
  private int lastY;
  private int clock;

  // ---- static drawing helpers

  public static void setDefaultFonts(Font2 text, Font2 item, Font2 focused) {
    defaultFonts = new Font2[] {text, item, focused};
  }

  /** Splits text into lines no wider than width, at spaces where possible and at each "\n" marker. */
  public static String[] wrapLines(String text, Font2 font, int width) {
    Vector out = new Vector();
    int from = 0;
    while (true) {
      // The marker is a backslash then n as two characters, not a newline.
      int end = text.indexOf("\\n", from);
      String para = text.substring(from, end < 0 ? text.length() : end);
      int s = 0;
      // Because this is a do-while, an empty paragraph still yields one empty line.
      do {
        int e = s;
        int lw = 0;
        int brk = -1;
        // Greedy fit: takes characters while the line stays within width.
        while (e < para.length() && lw + font.charWidth(para.charAt(e)) <= width) {
          lw += font.charWidth(para.charAt(e));
          if (para.charAt(e) == ' ') {
            brk = e;
          }
          e++;
        }
        // Mid-word, the line breaks at the last space after its start. When not even one character
        // fits, one is taken anyway so the loop advances. Example: "hello world" with room for 9
        // characters gives "hello" and "world".
        if (e < para.length() && para.charAt(e) != ' ') {
          if (brk > s) {
            e = brk;
          } else if (e == s) {
            e = s + 1;
          }
        }
        out.addElement(para.substring(s, e));
        s = e;
        // Only the one space at the break is dropped.
        if (s < para.length() && para.charAt(s) == ' ') {
          s++;
        }
      } while (s < para.length());
      if (end < 0) {
        break;
      }
      from = end + 2;
    }
    String[] lines = new String[out.size()];
    out.copyInto(lines);
    return lines;
  }

  /** Vertical gradient from colour top to colour bottom, in bands of step pixels. */
  public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int step) {
    // step must be at least 1. The last band is cut to fit h.
    for (int i = 0; i < h; i += step) {
      int c = 0;
      // Channels at shifts 0, 8 and 16 blend separately and alpha is dropped. Example: blue 0 to
      // 255 over h 100 gives 127 at i 50.
      for (int sh = 0; sh <= 16; sh += 8) {
        int a = top >> sh & 255;
        c |= a + ((bottom >> sh & 255) - a) * i / h << sh;
      }
      g.setColor(c);
      g.fillRect(x, y + i, w, Math.min(step, h - i));
    }
  }

  /** A filled panel with a border, corners rounded by radius. */
  public static void drawPanel(Graphics g, int x, int y, int w, int h, int fill, int border, int radius) {
    g.setColor(fill);
    g.fillRoundRect(x, y, w, h, radius * 2, radius * 2);
    g.setColor(border);
    // w - 1 and h - 1 keep the outline inside the filled area.
    g.drawRoundRect(x, y, w - 1, h - 1, radius * 2, radius * 2);
  }

  // ---- setting up

  /** Clears the form: gap = pixels between items, count = item slots, align = Graphics anchor bits (HCENTER, VCENTER). */
  public void setup(int gap, int count, int align) {
    items.removeAllElements();
    // Slots start empty (null), and put grows the list past count.
    items.setSize(count);
    this.gap = gap;
    this.align = align;
    title = null;
    titleImage = null;
    titleIcon = null;
    focus = -1;
    scrollY = 0;
    dirty = true;
  }

  /** The form type getType returns; 4 and 5 are dialogs. Types 1, 4 and 5 draw a panel behind the items. */
  public void setMode(int mode) {
    this.mode = mode;
    // Mode 1 and the dialogs draw a panel. setColors, setPadding and setAlignment called later
    // override this.
    boxed = mode == 1 || mode >= 4;
  }

  public int getType() {
    return mode;
  }

  /** Fonts of text items and titles, of selectable items, and of the focused item; null keeps the default. */
  public void setFonts(Font2 text, Font2 item, Font2 focused) {
    fonts = new Font2[] {text, item, focused};
    dirty = true;
  }

  /** Palette indices: panel (0 = no panel), border and focus bar (0 keeps the current colour). */
  public void setColors(int panel, int border, int focused) {
    boxed = panel != 0;
    // panel, border and focused must be 0 to 5.
    panelColor = PALETTE[panel];
    if (border != 0) {
      borderColor = PALETTE[border];
    }
    if (focused != 0) {
      focusColor = PALETTE[focused];
    }
  }

  /** Inner padding in pixels; boxed != 0 draws a panel behind the items. */
  public void setPadding(int padX, int padY, int boxed) {
    this.padX = padX;
    this.padY = padY;
    this.boxed = boxed != 0;
    dirty = true;
  }

  /** h != 0 centres lines horizontally, v != 0 centres content that fits vertically; boxed as in setPadding. */
  public void setAlignment(int h, int v, int boxed) {
    align = (h != 0 ? Graphics.HCENTER : 0) | (v != 0 ? Graphics.VCENTER : 0);
    this.boxed = boxed != 0;
  }

  /** Graphics anchor bits: HCENTER, VCENTER. */
  public void setCentered(int align) {
    this.align = align;
  }

  /** Extra pixels between the lines of an item. */
  public void setLineSpacing(int spacing) {
    this.spacing = spacing;
    dirty = true;
  }

  public void setBounds(int x, int y, int w, int h) {
    this.x = x;
    this.y = y;
    setSize(w, h);
  }

  public void setSize(int w, int h) {
    this.w = w;
    this.h = h;
    dirty = true;
  }

  public int getWidth() {
    return w;
  }

  public int getHeight() {
    return h;
  }

  /** Title at the top; flags = Graphics anchor bits for its alignment. */
  public void setTitle(String label, Image icon, int flags) {
    title = label;
    titleImage = icon;
    titleIcon = null;
    titleAlign = flags;
    dirty = true;
  }

  public void setTitle(String label, Sprite icon, int flags) {
    setTitle(label, (Image) null, flags);
    titleIcon = icon;
  }

  // ---- items

  private Item put(int index, int type, String label, Image[] images, Sprite icon, int action) {
    if (index >= items.size()) {
      items.setSize(index + 1);
    }
    Item it = new Item();
    it.type = type;
    it.label = label;
    it.images = images;
    it.icon = icon;
    it.action = action;
    items.setElementAt(it, index);
    // The first focusable item put gets the focus without a call to setFocus.
    if (focus < 0 && focusable(index)) {
      focus = index;
    }
    dirty = true;
    return it;
  }

  /** type 0 = selectable, 1 = text; action is the item's action id. */
  public void setItem(int index, int type, String label, Image[] images, int action) {
    put(index, type, label, images, null, action);
  }

  public void setItem(int index, int type, String label, Sprite icon, int action) {
    put(index, type, label, null, icon, action);
  }

  /** A slider from min to max (value starts at min); left/right move it by 1. */
  public void setSlider(int index, String label, Image[] images, int min, int max, int action) {
    setSlider(index, label, images, null, min, max, action);
  }

  public void setSlider(int index, String label, Sprite icon, int min, int max, int action) {
    setSlider(index, label, null, icon, min, max, action);
  }

  private void setSlider(int index, String label, Image[] images, Sprite icon, int min, int max, int action) {
    // Type 0, so sliders and choices take focus like selectable items.
    Item it = put(index, 0, label, images, icon, action);
    it.kind = 1;
    it.min = min;
    it.max = max;
    it.value = min;
  }

  /** A choice among options (value = option index, starting at selected); left/right cycle it. images2/icon2 show the option. */
  public void setChoice(int index, String label, Image[] images, String[] options, Image[] images2, int selected) {
    Item it = put(index, 0, label, images, null, -1);
    it.kind = 2;
    it.options = options;
    it.images2 = images2;
    it.value = selected;
  }

  public void setChoice(int index, String label, Sprite icon, String[] options, Sprite icon2, int selected) {
    setChoice(index, label, (Image[]) null, options, (Image[]) null, selected);
    item(index).icon = icon;
    item(index).icon2 = icon2;
  }

  /** An item with a second label drawn at the right; value is what getValue returns. */
  public void setDualItem(int index, int type, String label, String label2, Image[] images, int value, int action) {
    Item it = put(index, type, label, images, null, action);
    it.label2 = label2;
    it.value = value;
  }

  public void setDualItem(int index, int type, String label, String label2, Sprite icon, int value, int action) {
    setDualItem(index, type, label, label2, (Image[]) null, value, action);
    item(index).icon = icon;
  }

  public void clearItem(int index) {
    if (index < items.size()) {
      // Focus is not moved here. refresh moves it off an emptied slot.
      items.setElementAt(null, index);
      dirty = true;
    }
  }

  /** Blink steps in ms: the item shows in even steps and hides in odd ones. */
  public void setItemAnimation(int index, int[] steps) {
    // The item must already be set. The same holds for setItemFont and getValue.
    item(index).anim = steps;
  }

  public void setItemFont(int index, Font2 font) {
    item(index).font = font;
    dirty = true;
  }

  public int getValue(int index) {
    return item(index).value;
  }

  public void setValue(int index, int value) {
    Item it = item(index);
    if (it != null) {
      it.value = value;
    }
  }

  private Item item(int index) {
    return index >= 0 && index < items.size() ? (Item) items.elementAt(index) : null;
  }

  private boolean focusable(int index) {
    Item it = item(index);
    // Text items, and items with no label, image or icon, never take focus.
    return it != null && it.type != 1 && (it.label != null || it.images != null || it.icon != null);
  }

  // ---- focus and input

  /** Focuses the first selectable item at or after index and sets the scroll offset in pixels. */
  public void setFocus(int index, int scroll) {
    focus = -1;
    for (int i = index; i < items.size() && focus < 0; i++) {
      if (focusable(i)) {
        focus = i;
      }
    }
    scrollY = scroll;
  }

  public void select(int index) {
    focus = index;
    layoutNow();
    showFocus();
  }

  /** The index of the focused item, -1 when there is none. */
  public int getSelectedIndex() {
    return focus;
  }

  public void keyEvent(int code, int type) {
    int k = GameScreen.mapKeyCode(code);
    int dir = k == '2' ? -1 : k == '8' ? 1 : 0;
    // A release ends hold-scrolling only when the released key is the one held.
    if (type == 1) {
      if (dir == held) {
        held = 0;
      }
      return;
    }
    // Only presses (0) and repeats (2) act.
    if (type != 0 && type != 2) {
      return;
    }
    // Lays out first so item positions and contentH are current.
    layoutNow();
    if (dir != 0) {
      if (focus >= 0) {
        int i = focus + dir;
        // Skips items that cannot take focus. Reaching either end leaves the focus where it is.
        while (i >= 0 && i < items.size() && !focusable(i)) {
          i += dir;
        }
        if (i >= 0 && i < items.size()) {
          focus = i;
          showFocus();
        } else {
          // no selectable item that way: show the text beyond the last one
          scrollBy(dir * lineHeight(fonts[0], 0));
        }
      } else if (held != dir) {
        // text only: scroll a line now and keep scrolling while the key is held
        held = dir;
        scrollBy(dir * lineHeight(fonts[0], 0));
      }
    }
    Item it = item(focus);
    int step = k == '4' ? -1 : k == '6' ? 1 : 0;
    if (it != null && step != 0) {
      if (it.kind == 1) {
        // Clamped, so a slider at max stays at max.
        it.value = Math.max(it.min, Math.min(it.max, it.value + step));
      } else if (it.kind == 2) {
        // Wraps: with 3 options, '4' at option 0 gives option 2. The right-hand label's width
        // changes, hence the new layout.
        it.value = (it.value + step + it.options.length) % it.options.length;
        dirty = true;
      }
    }
  }

  /** type 0 = press (focuses the item under the pointer, sets a slider), 2 = drag (scrolls). */
  public void pointerEvent(int px, int py, int type) {
    layoutNow();
    if (type == 2) {
      // Moving the pointer up scrolls the content down.
      scrollBy(lastY - py);
    } else if (type == 0) {
      // Pointer y in content coordinates, the same as stored item y.
      int cy = py - top();
      for (int i = 0; i < items.size(); i++) {
        Item it = item(i);
        if (focusable(i) && cy >= it.y && cy < it.y + it.h) {
          focus = i;
          if (it.kind == 1 && w > 2 * padX) {
            // The inner width splits into max - min + 1 bands. For 0 to 5 over 120 pixels, a press
            // 50 pixels in gives 50 * 6 / 120 = 2.
            int v = it.min + ((px - x - padX) * (it.max - it.min + 1)) / (w - 2 * padX);
            it.value = Math.max(it.min, Math.min(it.max, v));
          }
        }
      }
    }
    // Kept on every event, so the first drag is measured from the press.
    lastY = py;
  }

  /** Advances blinking and the scrolling of a held key by ms milliseconds. */
  public void update(int ms) {
    clock += ms;
    if (held != 0) {
      // One pixel per 8 ms, so a 40 ms frame scrolls 5 pixels.
      scrollBy(held * ms / 8);
    }
  }

  // ---- layout

  private Font2 font(Item it, boolean focused) {
    // Font role 0 is text and title, 1 selectable, 2 focused. An item font overrides all three.
    int k = it == null || it.type == 1 ? 0 : focused ? 2 : 1;
    if (it != null && it.font != null) {
      return it.font;
    }
    return fonts[k] != null ? fonts[k] : defaultFonts[k];
  }

  private int lineHeight(Font2 f, int lines) {
    f = f != null ? f : font(null, false);
    // 0 gives the step between lines. n lines are n heights and n - 1 spacings: height 12, spacing
    // 2 and 3 lines give 40.
    return lines == 0 ? f.getHeight() + spacing : lines * (f.getHeight() + spacing) - spacing;
  }

  private String right(Item it) {
    // A choice shows its current option between arrows. Other items show label2, which may be
    // null.
    return it.kind == 2 ? "< " + it.options[it.value] + " >" : it.label2;
  }

  private int iconWidth(Item it) {
    if (it.icon != null) {
      return it.icon.getWidth() + 2;
    }
    return it.images != null && it.images[0] != null ? it.images[0].getWidth() + 2 : 0;
  }

  private int iconHeight(Item it) {
    if (it.icon != null) {
      return it.icon.getHeight();
    }
    return it.images != null && it.images[0] != null ? it.images[0].getHeight() : 0;
  }

  /** Wraps every item to width and returns the content height. */
  private int layout(int width) {
    int cy = padY;
    if (title != null) {
      titleLines = wrapLines(title, font(null, false), width - 2 * padX);
      cy += lineHeight(null, titleLines.length) + gap;
    } else if (titleImage != null || titleIcon != null) {
      cy += (titleIcon != null ? titleIcon.getHeight() : titleImage.getHeight()) + gap;
    }
    for (int i = 0; i < items.size(); i++) {
      Item it = item(i);
      if (it == null) {
        continue;
      }
      Font2 f = font(it, false);
      String r = right(it);
      // Label width leaves room for the icon and, plus 4 pixels, for the right-hand text.
      int tw = width - 2 * padX - iconWidth(it) - (r != null ? f.stringWidth(r) + 4 : 0);
      it.lines = it.label == null ? new String[0] : wrapLines(it.label, f, tw);
      // At least one line tall when there is right-hand text, and never shorter than the icon.
      it.h = Math.max(it.lines.length == 0 && r == null ? 0 : lineHeight(f, Math.max(1, it.lines.length)), iconHeight(it));
      if (it.kind == 1) {
        // Sliders get 8 pixels below the text for the bar.
        it.h += 8;
      }
      it.y = cy;
      cy += it.h + gap;
    }
    // The gap after the last item is removed and padY is added at the bottom.
    return cy - gap + padY;
  }

  private void layoutNow() {
    if (dirty) {
      contentH = layout(w);
      dirty = false;
      // Clamps the scroll again to the new content height.
      scrollBy(0);
    }
  }

  private void scrollBy(int d) {
    // Content shorter than h makes contentH - h negative, so the scroll stays 0.
    scrollY = Math.max(0, Math.min(contentH - h, scrollY + d));
  }

  private void showFocus() {
    Item it = item(focus);
    if (it != null) {
      // Scrolls the least amount that shows the focused item with padY around it.
      if (it.y - padY < scrollY) {
        scrollY = it.y - padY;
      } else if (it.y + it.h + padY > scrollY + h) {
        scrollY = it.y + it.h + padY - h;
      }
      scrollBy(0);
    }
  }

  /** Screen y of content line 0. */
  private int top() {
    // Centred only when the content fits, and then scrolling does not apply.
    if ((align & Graphics.VCENTER) != 0 && contentH < h) {
      return y + (h - contentH) / 2;
    }
    return y - scrollY;
  }

  /** Lays the items out again, keeping the focus on a selectable item. */
  public void refresh() {
    dirty = true;
    layoutNow();
    // focusable(-1) is false, so a form without focus looks for one from the top.
    if (!focusable(focus)) {
      setFocus(0, scrollY);
    }
    showFocus();
  }

  /** Shows the content from the top with the focus on the first selectable item. */
  public void show() {
    setFocus(0, 0);
    refresh();
  }

  public void dispose() {
    items.removeAllElements();
    title = null;
    titleImage = null;
    titleIcon = null;
    focus = -1;
    dirty = true;
  }

  public int getPreferredWidth(int avail) {
    int pw = 0;
    for (int i = 0; i < items.size(); i++) {
      Item it = item(i);
      if (it != null && it.label != null) {
        Font2 f = font(it, false);
        String r = right(it);
        int extra = 2 * padX + iconWidth(it) + (r != null ? f.stringWidth(r) + 4 : 0);
        // Uses the same widths as layout, so the preferred width leads to the same line breaks.
        String[] lines = wrapLines(it.label, f, avail - extra);
        for (int j = 0; j < lines.length; j++) {
          pw = Math.max(pw, f.stringWidth(lines[j]) + extra);
        }
      }
    }
    if (title != null) {
      pw = Math.max(pw, font(null, false).stringWidth(title) + 2 * padX);
    }
    return Math.min(pw, avail);
  }

  public int getPreferredHeight(int width, int avail) {
    return Math.min(layout(width), avail);
  }

  // ---- painting

  public void paint(Graphics g) {
    drawAt(g, x, y);
  }

  public void drawAt(Graphics g, int px, int py) {
    // Stores the position, so paint() draws at the last one used.
    x = px;
    y = py;
    layoutNow();
    // The clip is saved here and restored at the end. Items are clipped to the form.
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    if (boxed) {
      g.setColor(panelColor);
      g.fillRect(x, y, w, h);
      g.setColor(borderColor);
      g.drawRect(x, y, w - 1, h - 1);
    }
    g.clipRect(x, y, w, h);
    int oy = top();
    int mid = x + w / 2;
    if (titleLines != null && title != null) {
      Font2 f = font(null, false);
      for (int j = 0; j < titleLines.length; j++) {
        boolean c = (titleAlign & Graphics.HCENTER) != 0;
        f.drawString(g, titleLines[j], c ? mid : x + padX, oy + padY + j * lineHeight(f, 0), Graphics.TOP | (c ? Graphics.HCENTER : Graphics.LEFT));
      }
    } else if (titleIcon != null) {
      titleIcon.draw(g, x + padX, oy + padY);
    } else if (titleImage != null) {
      g.drawImage(titleImage, mid, oy + padY, Graphics.TOP | Graphics.HCENTER);
    }
    for (int i = 0; i < items.size(); i++) {
      Item it = item(i);
      if (it == null || hiddenByBlink(it)) {
        continue;
      }
      boolean focused = i == focus;
      int iy = oy + it.y;
      // The bar reaches 1 pixel above and below the item.
      if (focused && focusColor != -1) {
        g.setColor(focusColor);
        g.fillRect(x + 1, iy - 1, w - 2, it.h + 2);
      }
      int lx = x + padX;
      if (it.icon != null) {
        it.icon.draw(g, lx, iy);
      } else if (it.images != null) {
        // images[1] is the focused look when present.
        Image img = it.images[focused && it.images.length > 1 ? 1 : 0];
        if (img != null) {
          g.drawImage(img, lx, iy, Graphics.TOP | Graphics.LEFT);
        }
      }
      int iw = iconWidth(it);
      Font2 f = font(it, focused);
      for (int j = 0; j < it.lines.length; j++) {
        int ly = iy + j * lineHeight(f, 0);
        // Centring applies only to lines with neither an icon nor right-hand text.
        if ((align & Graphics.HCENTER) != 0 && iw == 0 && right(it) == null) {
          f.drawString(g, it.lines[j], mid, ly, Graphics.TOP | Graphics.HCENTER);
        } else {
          f.drawString(g, it.lines[j], lx + iw, ly, Graphics.TOP | Graphics.LEFT);
        }
      }
      int rx = x + w - padX;
      if (it.kind == 2 && it.icon2 != null) {
        // The choice icon shows the frame numbered by the option index.
        it.icon2.setFrame(it.value);
        it.icon2.draw(g, rx - it.icon2.getWidth(), iy);
      } else if (it.kind == 2 && it.images2 != null) {
        g.drawImage(it.images2[it.value], rx, iy, Graphics.TOP | Graphics.RIGHT);
      } else if (right(it) != null) {
        f.drawString(g, right(it), rx, iy, Graphics.TOP | Graphics.RIGHT);
      }
      if (it.kind == 1) {
        int bw = w - 2 * padX - iw - 1;
        int by = iy + it.h - 7;
        g.setColor(borderColor);
        g.drawRect(lx + iw, by, bw, 5);
        if (it.max > it.min) {
          // The fill is proportional: width 100 at value 2 of 0 to 5 is 40.
          g.fillRect(lx + iw, by, bw * (it.value - it.min) / (it.max - it.min), 6);
        }
      }
    }
    g.setClip(cx, cy, cw, ch);
  }

  private boolean hiddenByBlink(Item it) {
    if (it.anim == null) {
      return false;
    }
    int total = 0;
    for (int i = 0; i < it.anim.length; i++) {
      total += it.anim[i];
    }
    // Position in the blink cycle. Steps {300, 200} at clock 1400 give 400, which is in step 1 and
    // hidden. The steps must sum to more than 0.
    int t = clock % total;
    int step = 0;
    while (t >= it.anim[step]) {
      t -= it.anim[step++];
    }
    return (step & 1) != 0;
  }
}
