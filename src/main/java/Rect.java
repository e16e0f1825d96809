public final class Rect {

    public int left;
    public int right;
    public int top;
    public int bottom;
    public int width;
    public int height;
    public GridPoint center;

    public Rect() {
        this.left = 0;
        this.right = 0;
        this.top = 0;
        this.bottom = 0;
        this.height = 0;
        this.width = 0;
        this.center = new GridPoint(0, 0);
    }

    public Rect(int left, int top, int right, int bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.height = this.bottom - this.top;
        this.width = this.right - this.left;
        this.center = new GridPoint(this.left + (this.width >> 1), this.top + (this.height >> 1));
    }

    public final boolean contains(int x, int y) {
        return x >= this.left && x < this.right && y >= this.top && y < this.bottom;
    }

    public final boolean contains(GridPoint point) {
        return point.posX >= this.left && point.posX < this.right && point.posY >= this.top && point.posY < this.bottom;
    }

    public final void setBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.height = this.bottom - this.top;
        this.width = this.right - this.left;
        this.center.posX = this.left + (this.width >> 1);
        this.center.posY = this.top + (this.height >> 1);
    }
}
