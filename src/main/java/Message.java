import javax.microedition.lcdui.Graphics;

/**
 * A module: one rectangle of a frame set's image. A sprite draws it so that its point
 * (originX, originY) lands on the sprite position.
 */
public class Message {

    Frame owner;
    int x;
    int y;
    int width;
    int height;
    int originX;
    int originY;

    Message(Frame owner, int x, int y, int width, int height, int originX, int originY) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.originX = originX;
        this.originY = originY;
    }

    public int getWidth() {
        return width;
    }

    public void draw(Graphics g, int px, int py, int anchor) {
        // Decodes a deferred image on first draw. A frame set without an image draws nothing.
        owner.load();
        if (owner.image != null) {
            // No transform is applied, and the anchor places the region at (px, py).
            g.drawRegion(owner.image, x, y, width, height, 0, px, py, anchor);
        }
    }
}
