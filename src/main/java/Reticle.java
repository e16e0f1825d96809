/*
 * Keeps a marker at a world point and draws it from four quarter frames of sprite 41. updateScreen
 * must run first to set the drawn position, which it shifts away from the camera centre by a
 * sixteenth of the distance: with the centre at 200 and worldX 120, the marker lands at 115.
 */
import javax.microedition.lcdui.Graphics;

public final class Reticle
{
    public int worldX;
    public int worldY;
    public int screenX;
    public int screenY;

    public Reticle(int worldX, int worldY)
    {
        this.worldX = worldX;
        this.worldY = worldY;
    }

    public final void updateScreen()
    {
        screenX = worldX - (Camera.origin.x + (Display.width >> 1) - worldX >> 4);
        screenY = worldY - (Camera.origin.y + (Display.height >> 1) - worldY >> 4);
    }

    public final void draw(Graphics graphics)
    {
        int width = SpriteAtlas.getSpriteWidth(41);
        int height = SpriteAtlas.getSpriteHeight(41);
        int x = screenX - Camera.origin.x;
        int y = screenY - Camera.origin.y;
        SpriteAtlas.drawSpriteRaw(graphics, 41, 0, x, y);
        SpriteAtlas.drawSpriteRaw(graphics, 41, 1, x + width, y);
        SpriteAtlas.drawSpriteRaw(graphics, 41, 2, x, y + height);
        SpriteAtlas.drawSpriteRaw(graphics, 41, 3, x + width, y + height);
    }
}
