/*
 * Declares only abstract methods, so a concrete implementing class must supply all twenty-six.
 * Most calls carry the current screen id, and the form-building methods also take the Painter that
 * the items are added to. The lcdui Graphics and Image types appear only as parameters, so drawing
 * always happens on a Graphics the caller passes in.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The callbacks through which the screen framework drives the game's screens (GameScreen3).
 */
public interface Screen {

    void requestRestart();

    void updateScreen();

    int handleKey(int screenId, int deltaMs);

    void paintScreen(int screenId, Graphics g);

    void enterState(int oldScreen, int newScreen, Painter form);

    void onKeyEvent(int screenId, int code, int type);

    void onPointerEvent(int screenId, int x, int y, int type);

    boolean isFeatureEnabled(int id);

    void paintWithForm(int screenId, Graphics g, Painter form);

    void onItemAction(int screenId, int action);

    String getItemText(int screenId, int stringId, int itemIndex);

    void onChoiceAction(int screenId, Painter form, int phase);

    boolean isItemVisible(int targetScreenId);

    int getItemHeight(int loadGroup);

    void onLoadStep(int loadGroup, int step);

    void onUnload(int loadGroup, int step);

    void onFocusChange(int screenId, boolean active);

    void onSystemEvent(int screenId, int event);

    void layoutItems(int screenId, Painter form, int a, int itemCount, int c);

    void addTextItem(int screenId, Painter form, String label, Sprite icon, int flags);

    void addItem(int screenId, Painter form, int itemIndex, int type, String label, Sprite icon, Image[] images, int action);

    void addSlider(int screenId, Painter form, int itemIndex, String label, Sprite icon, Image[] images, int p6, int p7, int p8);

    void layoutForm(int screenId, Painter form);

    void drawProgress(Graphics g, int percent);

    int getScrollSpeed(int screenId);

    void addSpacer(int screenId, Painter form, int mode);
}
