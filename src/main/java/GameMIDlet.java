import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the one GameView and runs its frame loop until the menu asks to exit.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    /**
     * Milliseconds between frames.
     */
    public static int frameDelay = 40;
    public static boolean exitRequested = false;
    private GameView view;

    protected final void startApp() {
        if (this.view == null) {
            exitRequested = false;
            this.view = new GameView();
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(this.view);
    }

    public final void run() {
        while (!exitRequested) {
            this.view.tick();
            try {
                Thread.sleep(frameDelay);
            }
            catch (InterruptedException e) {
            }
        }
        this.notifyDestroyed();
    }

    /**
     * The "game interrupted" notice shows until a key is pressed.
     */
    protected final void pauseApp() {
        GameView.interrupted = true;
    }

    protected final void destroyApp(final boolean unconditional) {
        exitRequested = true;
    }
}
