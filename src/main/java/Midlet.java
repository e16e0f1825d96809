/**
 * Sets the loading flag and repaints at once, then builds GameState on a separate thread so
 * startApp doesn't wait for it; the canvas receives the game when construction finishes.
 */
public class Midlet extends GameMidlet {

    public static GameState game;

    public void init() {
        MathUtil.loading = true;
        canvas.repaint();
        new Thread() {
            public final void run() {
                GameMidlet.Version = getAppProperty("MIDlet-Version");
                game = new GameState(GameMidlet.canvas);
                GameMidlet.canvas.setGame(Midlet.game);
            }
        }.start();
    }

}
