/*
 * Plays one looping audio resource through a MIDP Player: the constructor creates and realizes it
 * and sets its loop count, then play, pause, resume and setVolume act on that player. A media
 * failure at any point, or a call to close, leaves player null, after which every method returns
 * at once.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The background music. Without a sound device the failure is logged and every call does
 * nothing, so the game goes on silent.
 */
public final class AppController {
    /**
     * Null after a failed construction, a failed start or stop, or close; every public method
     * tests it first.
     */
    private Player player;

    public AppController(final String resource, final String contentType, final int loopCount) {
        try {
            this.player = Manager.createPlayer(AppController.class.getResourceAsStream(resource), contentType);
            // realize acquires the player's resources up front, so the first start does not have
            // to.
            this.player.realize();
            // Per Player.setLoopCount, -1 loops indefinitely and a positive count plays that many
            // times.
            this.player.setLoopCount(loopCount);
        }
        catch (IOException e) {
            this.fail(e);
        }
        catch (MediaException e) {
            this.fail(e);
        }
    }

    private void fail(final Exception e) {
        Debug.error(new StringBuffer("Music off : ").append(e).toString());
        // Dropping the player turns every later call into a no-op.
        this.player = null;
    }

    public final void play() {
        this.resume();
    }

    /**
     * level is the volume, 0..100.
     */
    public final void setVolume(final int level) {
        if (this.player == null) {
            return;
        }
        // getControl returns null when the device has no volume control, and the level is then
        // ignored.
        final VolumeControl control = (VolumeControl)this.player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(level);
        }
    }

    public final void pause() {
        if (this.player == null) {
            return;
        }
        try {
            this.player.stop();
        }
        catch (MediaException e) {
            this.fail(e);
        }
    }

    public final void resume() {
        if (this.player == null) {
            return;
        }
        try {
            this.player.start();
        }
        catch (MediaException e) {
            this.fail(e);
        }
    }

    public final void close() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
}
