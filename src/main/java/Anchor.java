/**
 * A rectangle of a sprite frame, relative to the point the sprite is drawn at: an anchor, a region
 * or a cell, as Sprite hands them out.
 */
public class Anchor {

    /**
     * Offsets are from the draw point, so a negative x or y lies left of or above it.
     */
    int x;
    int y;
    int width;
    int height;

    Anchor(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
