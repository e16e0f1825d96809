/*
 * Holds one image strip of equal-width frames laid side by side. load reads the image only when
 * the requested quality reaches minQuality, then works out frame size, half sizes and each frame's
 * x offset. draw copies one frame region to the screen. If the image was never loaded or was
 * skipped, draw does nothing, and any load failure goes to GameScreen.onOutOfMemory.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    private String path;
    public int frameWidth;
    public int frameHeight;
    public byte halfWidth;
    public byte halfHeight;
    public int frameCount;
    private byte minQuality;
    public Image image;
    private int[] frameOffsets;

    public Sprite(String path, int frameCount, int minQuality) {
        this.path = path;
        this.frameCount = frameCount;
        this.minQuality = (byte) minQuality;
        this.image = null;
    }

    public final void load(int quality) {
        if (this.minQuality > quality) {
            this.image = null;
            this.frameOffsets = null;
            return;
        }
        try {
            this.image = Image.createImage(this.path);
            if (this.frameCount > 0) {
                // E.g. a 120-pixel strip with 4 frames gives frameWidth 30, offsets 0, 30, 60, 90
                // and halfWidth 15.
                this.frameWidth = this.image.getWidth() / this.frameCount;
                this.frameOffsets = new int[this.frameCount];
            } else {
                // A zero or negative frame count uses one-pixel frames with one offset slot per
                // pixel column. The loop below fills none of them, so they stay 0.
                this.frameWidth = 1;
                this.frameOffsets = new int[this.image.getWidth()];
            }
            this.frameHeight = this.image.getHeight();
            this.halfWidth = (byte) (this.frameWidth >> 1);
            this.halfHeight = (byte) (this.frameHeight >> 1);
            for (int i = 0; i < this.frameCount; i++) {
                this.frameOffsets[i] = this.frameWidth * i;
                // Keeps each offset from going past the image's right edge.
                if (this.frameOffsets[i] > this.image.getWidth()) {
                    this.frameOffsets[i] = this.image.getWidth();
                }
            }
        } catch (Throwable e) {
            new StringBuffer().append("Sprite parse error =").append(e.toString()).toString();
            GameScreen.onOutOfMemory();
        }
    }

    public final void draw(Graphics g, int frame, int x, int y) {
        if (this.image == null) {
            return;
        }
        // A negative frame count draws the first "frame" pixels as a width
        if (this.frameCount < 0) {
            g.drawRegion(this.image, 0, 0, frame, this.frameHeight, 0, x, y, 0);
        } else if (frame <= 0) {
            g.drawRegion(this.image, 0, 0, this.frameWidth, this.frameHeight, 0, x, y, 0);
        } else if (frame < this.frameOffsets.length) {
            g.drawRegion(this.image, this.frameOffsets[frame], 0, this.frameWidth, this.frameHeight, 0, x, y, 0);
        }
    }
}
