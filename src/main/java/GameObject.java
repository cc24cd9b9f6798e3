import javax.microedition.lcdui.Graphics;

/**
 * Base of everything the scene holds. SceneMap draws sprites in order of layer, lowest first.
 */
public class GameObject {
    public int layer;

    /**
     * A plain object has nothing of its own to draw; Sprite draws its current frame.
     */
    public void paint(final Graphics graphics) {
    }
}
