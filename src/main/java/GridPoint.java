public final class GridPoint
{
    public int posX = 0;
    public int posY = 0;

    public GridPoint()
    {
    }

    public GridPoint(int posX, int posY)
    {
        this.posX = posX;
        this.posY = posY;
    }

    public final void set(int posX, int posY)
    {
        this.posX = posX;
        this.posY = posY;
    }
}
