import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator without a display, with the built JAD's properties and
 * the MIDlet's classes from the test's class path (so that the test sees the game's own classes),
 * and drives it through its canvas as a player does.
 */
final class Emulator {

    // Key codes of MicroEmulator's default device
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Emulator() {
    }

    /** Starts the MIDlet and waits for the main menu (state 101). */
    static void startToMainMenu() {
        startToMainMenu("memory");
    }

    /** Presses and releases a key on the game's canvas. */
    static void key(int keyCode) {
        GameMidlet.canvas.keyPressed(keyCode);
        GameMidlet.canvas.keyReleased(keyCode);
        pause(150);
    }

    /** A tap of the pointer at x, y. */
    static void tap(int x, int y) {
        GameMidlet.canvas.pointerPressed(x, y);
        GameMidlet.canvas.pointerReleased(x, y);
        pause(150);
    }

    static void waitForState(int state) {
        waitFor("state " + state, () -> GameState.state == state, 20000);
        pause(200);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; state is " + GameState.state);
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts the MIDlet as startToMainMenu does, with the record store kind given ("memory", or
     * "file": kept under user.home/.microemulator, so a test may set user.home to a temp dir first).
     */
    static void startToMainMenu(String rms) {
        Thread host = new Thread(() -> Headless.main(new String[] {
            "--rms", rms, "--appclassloader", "system", "Midlet", "--propertiesjad", "target/game.jad"}));
        host.setDaemon(true);
        host.start();
        waitFor("the loading screen's prompt (1008)", () -> GameState.state == 1008, 60000);
        key(FIRE);
        waitForState(101);
    }

    /**
     * On a menu screen, moves the selection down to the entry with this action and presses fire;
     * returns once the action has run (it runs in the first update after the key).
     */
    static void choose(int action) {
        for (int i = 0; i < 10 && CampaignMap.nodes[CampaignMap.selItem].action != action; i++) {
            key(DOWN);
        }
        if (CampaignMap.nodes[CampaignMap.selItem].action != action) {
            throw new AssertionError("no entry with action " + action + " on screen " + GameState.state);
        }
        int frame = Screen.frameCount;
        key(FIRE);
        waitFor("action " + action + " to run", () -> Screen.frameCount > frame + 2, 10000);
    }

    /** Holds a key down for the given time (the game reads held keys once an update), then releases it. */
    static void hold(int keyCode, long millis) {
        GameMidlet.canvas.keyPressed(keyCode);
        pause(millis);
        GameMidlet.canvas.keyReleased(keyCode);
        pause(150);
    }
}
