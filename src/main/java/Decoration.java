/*
 * Draws a 2x2 block of sprite 35 frames at the current world position, offset by the viewport. The
 * home position is fixed at construction. The current position stays at zero until snapToHome
 * copies the home position into it.
 */
import javax.microedition.lcdui.Graphics;

public final class Decoration {
    public int homeX, homeY;
    public int currentX, currentY;

    public Decoration(int x, int y) {
        homeX = x;
        homeY = y;
    }

    public final void snapToHome() {
        currentX = homeX;
        currentY = homeY;
    }

    public final void render(Graphics g) {
        int tileW = SpriteBank.getWidth(35);
        int tileH = SpriteBank.getHeight(35);
        int sx = currentX - Camera.viewRect.left;
        int sy = currentY - Camera.viewRect.top;
        int bottom = sy + tileH;
        // Frames 0 to 3 go left to right and top to bottom, each offset by one frame's width or
        // height.
        int right = sx + tileW;
        SpriteBank.drawSprite(g, 35, 0, sx, sy);
        SpriteBank.drawSprite(g, 35, 1, right, sy);
        SpriteBank.drawSprite(g, 35, 2, sx, bottom);
        SpriteBank.drawSprite(g, 35, 3, right, bottom);
    }
}
