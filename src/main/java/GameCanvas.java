/*
 * Connects the platform canvas to the current Screen. Key presses are mapped to game key indices,
 * recorded in game.keys and queued to InputHandler; pointer presses, drags and releases are queued
 * as event types 2, 4 and 3. paint refreshes the shared Screen size and orientation before
 * drawing, and the first paint records the starting orientation and sets up InputHandler's areas.
 * Visibility changes pause or resume the game, and setGame must come before tick or dispose, which
 * call the game directly.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

    private Screen game;
    private boolean fullScreenSet;
    public static boolean pointerEvents = false;
    public static boolean smallScreen = false;
    /**
     * Set for the length of paint so that a nested paint call returns at once.
     */
    public boolean painting;

    public GameCanvas() {
        pointerEvents = hasPointerEvents();
        setFullScreenMode(true);
    }

    public final void pointerPressed(int x, int y) {
        InputHandler.enqueueTouch(2, x, y);
    }

    public final void pointerDragged(int x, int y) {
        InputHandler.enqueueTouch(4, x, y);
    }

    public final void pointerReleased(int x, int y) {
        InputHandler.enqueueTouch(3, x, y);
    }

    public final void setGame(Screen game) {
        this.game = game;
        this.game.init();
    }

    public final void paint(Graphics g) {
        if (painting) {
            return;
        }

        painting = true;
        if (!fullScreenSet) {
            setFullScreenMode(true);
            fullScreenSet = true;
        }
        Screen.screenWidth = getWidth();
        Screen.screenHeight = getHeight();
        // Once set, smallScreen stays true; for example, 128 x 160 sums to 288, under 300.
        if (Screen.screenWidth + Screen.screenHeight < 300) {
            smallScreen = true;
        }

        // Square screens count as landscape (orientation 0).
        if (Screen.screenWidth >= Screen.screenHeight) {
            Screen.orientation = 0;
        } else {
            Screen.orientation = 1;
        }

        if (Screen.startOrientation == -1) {
            Screen.startOrientation = Screen.orientation;
            InputHandler.initAreas();
        }
        // Nothing is drawn while paused or loading or before a game is attached; painting is
        // cleared on both exits.
        if (MathUtil.paused || game == null || MathUtil.loading) {
            painting = false;
            return;
        }

        game.draw(g);
        painting = false;
    }

    public final void keyPressed(int keyCode) {
        int mapped;
        // Unmapped keys and indices past the game's key array are dropped. A press is also queued
        // as event type 1, with the key index in the y slot.
        if (game == null || (mapped = mapKey(keyCode)) == -1 || mapped >= game.keys.length) {
            return;
        }

        game.keys[mapped] = true;
        InputHandler.enqueueTouch(1, 0, mapped);
    }

    public final void keyReleased(int keyCode) {
        int mapped;
        if (game == null || (mapped = mapKey(keyCode)) == -1 || mapped >= game.keys.length) {
            return;
        }

        game.keys[mapped] = false;
    }

    /**
     * Digits 0 to 9 map to 0 to 9, and the UP, RIGHT, DOWN, LEFT and FIRE game actions map to 12
     * to 16. -6 maps to 17 and -7 to 18, and their alternate codes count only when they have no
     * game action. '#' and '*' keep 35 and 42, and anything else gives -1.
     */
    private int mapKey(int keyCode) {
        int gameAction = getGameAction(keyCode);

        if (keyCode >= 48 && keyCode <= 57) {
            return 0 + (keyCode - 48);
        } else if (keyCode == -6 || (gameAction == 0 && (keyCode == -21 || keyCode == -1 || keyCode == 21))) {
            return 17;
        } else if (keyCode == -7 || (gameAction == 0 && (keyCode == -22 || keyCode == -4 || keyCode == 22))) {
            return 18;
        } else if (gameAction == 1) {
            return 12;
        } else if (gameAction == 5) {
            return 13;
        } else if (gameAction == 6) {
            return 14;
        } else if (gameAction == 2) {
            return 15;
        } else if (gameAction == 8) {
            return 16;
        } else if (keyCode == 35) {
            return 35;
        } else if (keyCode == 42) {
            return 42;
        } else if (keyCode == -8) {
            return 20;
        } else if (keyCode == -11) {
            return 19;
        } else {
            return -1;
        }
    }

    public final void showNotify() {
        // Resumes only a pause that came from hiding, not one during loading or after finishing;
        // hideNotify mirrors this.
        if (MathUtil.paused && !MathUtil.loading && !MathUtil.finished) {
            MathUtil.paused = false;
            if (game != null) {
                game.resume();
            }
        }
    }

    public final void hideNotify() {
        if (!MathUtil.paused && !MathUtil.loading && !MathUtil.finished) {
            MathUtil.paused = true;
            if (game != null) {
                game.pause();
            }
        }
    }

    public final void tick() {
        game.tick();
    }

    /**
     * Shuts the game down and clears Screen.running.
     */
    public final void dispose() {
        game.shutdown();
        Screen.running = false;
    }
}
