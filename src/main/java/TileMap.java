import javax.microedition.lcdui.Graphics;

/**
 * Tile grid with a per-cell collision box id. A box id of 0 means the cell has no box.
 */
public final class TileMap extends GameObject {
    public boolean flag;
    private PakFile tileSet;
    public byte tileWidth;
    public byte tileHeight;
    private short cdCapacity;
    private short cdCount;
    public Cd[] cds;
    public byte[][] tileIds;
    public byte[][] cdIds;
    
    public TileMap(final PakFile tileSet, final byte[][] tileIds, final byte[][] cdIds, final int tileW, final int tileH, final int x, final int y, final int width, final int height, final int n) {
        this.tileSet = tileSet;
        this.tileIds = tileIds;
        this.cdIds = cdIds;
        this.tileWidth = (byte)tileW;
        this.tileHeight = (byte)tileH;
        // The constructor fills three slots, leaving n for later use. Slots 0 and 1 cover one
        // tile, and slot 2 is the given box.
        this.cdCapacity = (short)(3 + n);
        this.cdCount = 0;
        this.cds = new Cd[this.cdCapacity];
        this.addCd(3840, 0, 0, tileW, tileH);
        this.addCd(3840, 0, 0, tileW, tileH);
        this.addCd(61440, x, y, width, height);
        // flag is true only when the given box has both a nonzero width and a nonzero height.
        if (width != 0 && height != 0) {
            this.flag = true;
        }
        else {
            this.flag = false;
        }
    }
    
    private void addCd(final int n, final int n2, final int n3, final int n4, final int n5) {
        if (this.cdCount >= this.cds.length) {
            Debug.error("-_-! The Map CD Index Out Of The Length !!!");
        }
        this.cds[this.cdCount] = Cd.create(n, n2, n3, n4, n5);
        ++this.cdCount;
    }
    
    public final int getWidth() {
        // Assumes at least one row and equal-length rows. For example, 20 columns of 16 px give
        // 320.
        return this.tileIds[0].length * this.tileWidth;
    }
    
    public final int getHeight() {
        return this.tileIds.length * this.tileHeight;
    }
    
    /**
     * n and n2 are the column and row, and n3 and n4 are cell positions scaled by the tile size.
     * Bounds are checked against cdIds, so tileIds must have the same shape. Tile id 0 is still
     * drawn.
     */
    public final void drawTile(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (n < 0 || n > this.cdIds[0].length - 1) {
            return;
        }
        if (n2 < 0 || n2 > this.cdIds.length - 1) {
            return;
        }
        this.tileSet.drawFrame(graphics, 0xFF & this.tileIds[n2][n], n3 * this.tileWidth, n4 * this.tileHeight);
    }
    
    public final void drawTileWithSprite(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (n < 0 || n > this.cdIds[0].length - 1) {
            return;
        }
        if (n2 < 0 || n2 > this.cdIds.length - 1) {
            return;
        }
        this.tileSet.drawFrame(graphics, 0xFF & this.tileIds[n2][n], n3 * this.tileWidth, n4 * this.tileHeight);
        if ((0xFF & this.cdIds[n2][n]) == 0x0) {
            return;
        }
        // Byte ids are masked to 0..255. n5 is shifted 8 bits per box id, so the Java shift
        // masking repeats shifts from id 4 on.
        this.cds[0xFF & this.cdIds[n2][n]].draw(graphics, n3 * this.tileWidth, n4 * this.tileHeight, n5 >>> 8 * (0xFF & this.cdIds[n2][n]));
    }
    
    /**
     * Unlike drawTile, n3 and n4 here are pixel positions and tile id 0 is skipped.
     */
    public final void drawBaseTile(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (n < 0 || n > this.cdIds[0].length - 1) {
            return;
        }
        if (n2 < 0 || n2 > this.cdIds.length - 1) {
            return;
        }
        if ((0xFF & this.tileIds[n2][n]) == 0x0) {
            return;
        }
        this.tileSet.drawFrame(graphics, 0xFF & this.tileIds[n2][n], n3, n4);
    }
    
    /**
     * Draws only the cell's collision box, at pixel position (n3, n4).
     */
    public final void drawBaseTileWithSprite(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (n < 0 || n > this.cdIds[0].length - 1) {
            return;
        }
        if (n2 < 0 || n2 > this.cdIds.length - 1) {
            return;
        }
        if ((0xFF & this.cdIds[n2][n]) == 0x0) {
            return;
        }
        this.cds[0xFF & this.cdIds[n2][n]].draw(graphics, n3, n4, n5 >>> 8 * (0xFF & this.cdIds[n2][n]));
    }
}
