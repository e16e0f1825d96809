/*
 * Integer rectangle that keeps width, height and a centre point in step with its four edges, tests
 * points against itself and paints itself with MIDP Graphics.
 */
import javax.microedition.lcdui.Graphics;

public final class Rect {

    public int left;
    public int right;
    public int top;
    public int bottom;
    public int width;
    public int height;
    /**
     * Centre point, changed in place by set, so any code holding this Point sees later moves.
     */
    public Point origin;

    public Rect() {
        this.left = 0;
        this.right = 0;
        this.top = 0;
        this.bottom = 0;
        this.height = 0;
        this.width = 0;
        this.origin = new Point(0, 0);
    }

    public Rect(int left, int top, int right, int bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.height = this.bottom - this.top;
        this.width = this.right - this.left;
        // Halves with a right shift, e.g. left 10 and right 15 give width 5 and origin x 12.
        this.origin = new Point(this.left + (this.width >> 1), this.top + (this.height >> 1));
    }

    public final boolean contains(int x, int y) {
        // Left and top edges are inside and right and bottom edges are outside, so a rectangle
        // with zero width contains no point.
        return x >= this.left && x < this.right && y >= this.top && y < this.bottom;
    }

    public final boolean contains(Point point) {
        return point.x >= this.left && point.x < this.right && point.y >= this.top && point.y < this.bottom;
    }

    public final void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.height = this.bottom - this.top;
        this.width = this.right - this.left;
        this.origin.x = this.left + (this.width >> 1);
        this.origin.y = this.top + (this.height >> 1);
    }

    public final void clear() {
        this.set(0, 0, 0, 0);
    }

    // Fills the rectangle with the colour fill and outlines it with the colour border (r, g, b).
    public final void draw(Graphics g, int[] fill, int[] border) {
        g.setColor(fill[0], fill[1], fill[2]);
        g.fillRect(this.left, this.top, this.width, this.height);
        g.setColor(border[0], border[1], border[2]);
        // drawRect covers width+1 by height+1 pixels, so one is taken off to keep the outline on
        // the filled area.
        g.drawRect(this.left, this.top, this.width - 1, this.height - 1);
    }
}
