/*
 * Base MIDlet that, on the first startApp only, stores itself, the display and a new GameCanvas in
 * static fields, shows that canvas and then calls the init hook; destroyApp clears the display and
 * calls destroy, which disposes the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet {
    public static Display display;

    public static GameCanvas canvas;

    private boolean started;

    public static GameMidlet inst;

    public static String Version;

    public void startApp() {
        if (!started) {
            started = true;
            inst = this;
            display = Display.getDisplay(this);

            canvas = new GameCanvas();
            display.setCurrent(canvas);
            init();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean b) {
        display.setCurrent(null);
        destroy();
    }

    public void quit() {
        // notifyDestroyed does not call destroyApp, so quit calls it itself to clear the display
        // and dispose the canvas.
        this.notifyDestroyed();
        this.destroyApp(true);
        System.gc();
    }

    public static void vibrate(int ms) {
        if (MathUtil.paused) {
            return;
        }
        try {
            display.vibrate(ms);
        } catch (Exception ignored) {
        }
    }

    public void destroy() {
        canvas.dispose();
    }

    public void init() {
    }

}
