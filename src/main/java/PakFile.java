import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Numbered frames of images. A frame is a region of an image: a whole PNG from a pak, or a cell
 * cut from a sheet by splitTiles. prepare gives every frame an image of its own.
 */
public final class PakFile {
    public int count;
    private Image sheet;
    private Image[] images;
    private short[] frameX;
    private short[] frameY;
    private short[] frameW;
    private short[] frameH;

    public PakFile(final Image sheet, final int count) {
        this.sheet = sheet;
        this.count = count;
        this.images = new Image[count];
        this.frameX = new short[count];
        this.frameY = new short[count];
        this.frameW = new short[count];
        this.frameH = new short[count];
    }

    /**
     * Every entry of the pak, in order, is one PNG frame.
     */
    public final void load(final String path) {
        final String[] names = Debug.listEntries(path);
        for (int i = 0; i < this.count && i < names.length; ++i) {
            this.setFrame(i, Debug.loadPakImage(path, names[i]), 0, 0, -1, -1);
        }
    }

    /**
     * Cuts the area (x, y, width, height) of the sheet into tileWidth x tileHeight frames, row by
     * row.
     */
    public final void splitTiles(final int x, final int y, final int width, final int height, final int tileWidth, final int tileHeight) {
        final int columns = width / tileWidth;
        for (int i = 0; i < this.count && i < columns * (height / tileHeight); ++i) {
            this.setFrame(i, this.sheet, x + i % columns * tileWidth, y + i / columns * tileHeight, tileWidth, tileHeight);
        }
    }

    private void setFrame(final int i, final Image image, final int x, final int y, final int w, final int h) {
        this.images[i] = image;
        this.frameX[i] = (short)x;
        this.frameY[i] = (short)y;
        this.frameW[i] = (short)(w < 0 ? image.getWidth() : w);
        this.frameH[i] = (short)(h < 0 ? image.getHeight() : h);
    }

    public final void prepare() {
        for (int i = 0; i < this.count; ++i) {
            if (this.images[i] != null && (this.frameW[i] != this.images[i].getWidth() || this.frameH[i] != this.images[i].getHeight())) {
                this.setFrame(i, Image.createImage(this.images[i], this.frameX[i], this.frameY[i], this.frameW[i], this.frameH[i], 0), 0, 0, -1, -1);
            }
        }
    }

    public final int getWidth(final int i) {
        return this.frameW[i];
    }

    public final int getHeight(final int i) {
        return this.frameH[i];
    }

    /**
     * Draws frame i with its top-left corner at (x, y), turned by a MIDP transform code 0..7.
     */
    public final void draw(final Graphics graphics, final int i, final int x, final int y, final int transform) {
        graphics.drawRegion(this.images[i], this.frameX[i], this.frameY[i], this.frameW[i], this.frameH[i], transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawFrame(final Graphics graphics, final int i, final int x, final int y) {
        this.draw(graphics, i, x, y, 0);
    }
}
