/*
 * Drives the game. A loop thread does the same steps every 100 ms: it applies any requested state
 * change in GameScreen, passes on a held key, updates, and repaints synchronously. Key callbacks
 * on the UI thread pass each press and release to GameScreen at once and set the static held-key
 * fields that the loop reads. Hiding the canvas during play (state 16) opens a pause dialog.
 * exitGame ends the loop and the MIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AppController extends Canvas implements Runnable {

    /** The running controller, which SceneManager reaches as its host. */
    public static AppController instance;
    /**
     * The key callbacks and the loop thread share these three fields with no locking.
     */
    private static int heldKey;
    /**
     * Counts the frames in which the loop has passed on the held key. keyPressed resets it to 0,
     * so keyReleased can tell whether the loop has seen the key yet.
     */
    private static int heldFrames;
    private static boolean keyUp;

    public Image hostImage;
    private GameMIDlet midlet;
    private GameScreen screen;
    private boolean running = true;

    public AppController(GameMIDlet midlet) {
        setFullScreenMode(true);
        instance = this;
        this.midlet = midlet;
        screen = new GameScreen(this);
        screen.initGame();
    }

    public void run() {
        while (running) {
            screen.applyPendingState();
            // A held key is handed on once a frame with the number of frames it has been held.
            // A key let go before its first frame still gets that frame.
            if (heldKey != 0) {
                screen.handleSceneKey(heldKey, ++heldFrames);
                if (keyUp) {
                    heldKey = 0;
                }
            }
            screen.updateState();
            repaint();
            // serviceRepaints returns only after paint has run, so the next frame's state update
            // never overlaps a paint.
            serviceRepaints();
            delay(100L);
        }
    }

    protected void paint(Graphics g) {
        screen.paint(g);
    }

    protected void keyPressed(int keyCode) {
        heldFrames = 0;
        keyUp = false;
        heldKey = keyCode;
        screen.handleKeyPress(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keyUp = true;
        if (heldFrames > 0) {
            heldKey = 0;
        }
        screen.handleKeyRelease(keyCode);
    }

    protected void hideNotify() {
        if (screen.state == 16) {
            screen.setDialog("游戏暂停", "继续", "继续", 2);
        }
    }

    public static void init() {
        heldKey = 0;
    }

    public static void delay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }

    public void exitGame() {
        running = false;
        midlet.notifyDestroyed();
    }
}
