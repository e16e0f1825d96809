import javax.microedition.lcdui.Graphics;

/**
 * The base of the game's screen: holds the screen metrics, the held keys, the frame and
 * animation counters, the game speed and detail level, and runs the loop that calls update() and
 * repaints the canvas.
 */
public abstract class Screen implements Runnable {

    public static int screenWidth;
    public static int screenHeight;

    // 0 landscape, 1 portrait; startOrientation is the one the resources were made for
    public static int orientation = -1;
    public static int startOrientation = -1;

    // Game speed: updates a second (24, 48 or 96)
    public static int currentMode = 24;

    // Detail of the drawing, 0 to 3; chosen from the frame rate while autoPhase is set
    public static int detailLevel = 3;
    public static boolean autoPhase = true;

    // Counts of frames a second seen while autoPhase is set, index = frames a second (47 = more)
    public static int[] fpsStats = new int[48];

    // Animation counters, advanced once an update
    public static int frameCount;
    public static int animTick;

    // Frames drawn since startTime (reset when a map loads)
    public static int frameCounter;
    public static long startTime = System.currentTimeMillis();

    public static boolean running;

    public boolean[] keys = new boolean[43];

    protected final GameCanvas canvas;

    public Screen(GameCanvas canvas) {
        this.canvas = canvas;
        // The loading states wrap the texts to this width, which may come before the first paint
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
    }

    public abstract void update();

    public abstract void render(Graphics g);

    public static void setMode(int mode) {
        currentMode = mode;
    }

    public final void init() {
        running = true;
        new Thread(this).start();
    }

    public final void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            tick();
            long wait = 1000 / currentMode - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public final void tick() {
        update();
        frameCount++;
        animTick++;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public final void draw(Graphics g) {
        render(g);
        frameCounter++;
        long elapsed = System.currentTimeMillis() - startTime;
        if (autoPhase && elapsed >= 1000) {
            int fps = (int) (frameCounter * 1000 / elapsed);
            fpsStats[fps < 47 ? fps : 47]++;
            detailLevel = fps >= 20 ? 3 : fps >= 15 ? 2 : fps >= 10 ? 1 : 0;
            frameCounter = 0;
            startTime = System.currentTimeMillis();
        }
    }

    public abstract void pause();

    public abstract void resume();

    public abstract void shutdown();
}
