import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once in MicroEmulator's headless device and drives its GameView frame by
 * frame. The MIDlet's own loop ticks once and then sleeps, so every later frame is a test's.
 */
public final class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static GameMIDlet midlet;
    public static GameView view;

    public static synchronized void start() throws Exception {
        if (view != null) {
            return;
        }
        GameMIDlet.frameDelay = Integer.MAX_VALUE;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        while (view == null || scene() == null) {
            Thread.sleep(50);
            midlet = (GameMIDlet)MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                view = (GameView)Display.getDisplay(midlet).getCurrent();
            }
        }
        Thread.sleep(300);
        if (!(scene() instanceof MainMenuScreen)) {
            next(MainMenuScreen.class);
        }
    }

    public static Renderable scene() throws Exception {
        final Field field = GameView.class.getDeclaredField("currentScene");
        field.setAccessible(true);
        return (Renderable)field.get(null);
    }

    /**
     * Ticks n frames. Each tick's paint runs on the emulator's event thread, so every frame waits
     * for a call queued behind it there.
     */
    public static void frames(final int n) {
        for (int i = 0; i < n; ++i) {
            view.tick();
            final CountDownLatch painted = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(painted::countDown);
            try {
                painted.await();
            }
            catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs frames until a new scene of the given class stands, at most 300. */
    public static <T> T next(final Class<T> type) throws Exception {
        final Renderable old = scene();
        for (int i = 0; i < 300 && (scene() == old || !type.isInstance(scene())); ++i) {
            frames(1);
        }
        return type.cast(scene());
    }

    /** Loads a scene as the game does and waits for it. */
    public static <T> T load(final int id, final Class<T> type) throws Exception {
        final Renderable old = scene();
        GameView.loadScene(id);
        for (int i = 0; i < 300 && scene() == old; ++i) {
            frames(1);
        }
        return type.cast(scene());
    }

    /** A tap: pressed and released within one frame. */
    public static void press(final int code) {
        view.keyPressed(code);
        view.keyReleased(code);
        frames(1);
    }

    /** Holds a key down for n frames. */
    public static void hold(final int code, final int n) {
        view.keyPressed(code);
        frames(n);
        view.keyReleased(code);
    }
}
