/**
 * A window of the screen onto a map. x and y are the camera's position on the map, screenX and
 * screenY where the window stands on the screen. flag is taken for the callers' sake and not used.
 */
public final class Viewport {
    public int screenX;
    public int screenY;
    public int x;
    public int y;
    public int width;
    public int height;
    public int tileWidth;
    public int tileHeight;
    public int map;

    public Viewport(final int screenX, final int screenY, final int width, final int height, final int tileWidth, final int tileHeight, final int map, final boolean flag) {
        this.screenX = screenX;
        this.screenY = screenY;
        this.width = width;
        this.height = height;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.map = map;
    }
}
