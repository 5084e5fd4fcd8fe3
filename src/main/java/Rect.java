/**
 * Mutable rectangle of position and size; the array constructor reads x, y, width and height from
 * the first four elements, so a shorter array throws.
 */
public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect(int[] values) {
        x = values[0];
        y = values[1];
        width = values[2];
        height = values[3];
    }
}
