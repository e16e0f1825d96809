/**
 * A mutable pair of integer coordinates, starting at zero and set together by set.
 */
public final class Point
{
    public int x = 0;
    public int y = 0;

    public Point()
    {
    }

    public Point(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public final void set(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}
