import javax.microedition.lcdui.Graphics;

/**
 * Tile grid with a per-cell collision box id. A box id of 0 means the cell has no box.
 */
public final class TileMap extends GameObject {
    public boolean hasBox;
    private PakFile tileSet;
    public byte tileWidth;
    public byte tileHeight;
    private short cdCapacity;
    private short cdCount;
    public Cd[] cds;
    public byte[][] tileIds;
    public byte[][] cdIds;
    
    public TileMap(final PakFile tileSet, final byte[][] tileIds, final byte[][] cdIds, final int tileW, final int tileH, final int x, final int y, final int width, final int height, final int spareCds) {
        this.tileSet = tileSet;
        this.tileIds = tileIds;
        this.cdIds = cdIds;
        this.tileWidth = (byte)tileW;
        this.tileHeight = (byte)tileH;
        // The constructor fills three slots, leaving spareCds for later use. Slots 0 and 1 cover
        // one tile, and slot 2 is the given box.
        this.cdCapacity = (short)(3 + spareCds);
        this.cdCount = 0;
        this.cds = new Cd[this.cdCapacity];
        this.addCd(3840, 0, 0, tileW, tileH);
        this.addCd(3840, 0, 0, tileW, tileH);
        this.addCd(61440, x, y, width, height);
        // hasBox is true only when the given box has both a nonzero width and a nonzero height.
        if (width != 0 && height != 0) {
            this.hasBox = true;
        }
        else {
            this.hasBox = false;
        }
    }
    
    private void addCd(final int flags, final int x, final int y, final int width, final int height) {
        if (this.cdCount >= this.cds.length) {
            Debug.error("-_-! The Map CD Index Out Of The Length !!!");
        }
        this.cds[this.cdCount] = Cd.create(flags, x, y, width, height);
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
     * col and row pick the cell, and cellX and cellY are cell positions scaled by the tile size.
     * Bounds are checked against cdIds, so tileIds must have the same shape. Tile id 0 is still
     * drawn.
     */
    public final void drawTile(final Graphics graphics, final int col, final int row, final int cellX, final int cellY) {
        if (col < 0 || col > this.cdIds[0].length - 1) {
            return;
        }
        if (row < 0 || row > this.cdIds.length - 1) {
            return;
        }
        this.tileSet.drawFrame(graphics, 0xFF & this.tileIds[row][col], cellX * this.tileWidth, cellY * this.tileHeight);
    }
    
    public final void drawTileWithCd(final Graphics graphics, final int col, final int row, final int cellX, final int cellY, final int colors) {
        if (col < 0 || col > this.cdIds[0].length - 1) {
            return;
        }
        if (row < 0 || row > this.cdIds.length - 1) {
            return;
        }
        this.tileSet.drawFrame(graphics, 0xFF & this.tileIds[row][col], cellX * this.tileWidth, cellY * this.tileHeight);
        if ((0xFF & this.cdIds[row][col]) == 0x0) {
            return;
        }
        // Byte ids are masked to 0..255. colors is shifted 8 bits per box id, so the Java shift
        // masking repeats shifts from id 4 on.
        this.cds[0xFF & this.cdIds[row][col]].draw(graphics, cellX * this.tileWidth, cellY * this.tileHeight, colors >>> 8 * (0xFF & this.cdIds[row][col]));
    }
    
    /**
     * Unlike drawTile, x and y here are pixel positions and tile id 0 is skipped.
     */
    public final void drawBaseTile(final Graphics graphics, final int col, final int row, final int x, final int y) {
        if (col < 0 || col > this.cdIds[0].length - 1) {
            return;
        }
        if (row < 0 || row > this.cdIds.length - 1) {
            return;
        }
        if ((0xFF & this.tileIds[row][col]) == 0x0) {
            return;
        }
        this.tileSet.drawFrame(graphics, 0xFF & this.tileIds[row][col], x, y);
    }
    
    /**
     * Draws only the cell's collision box, at pixel position (x, y).
     */
    public final void drawBaseTileCd(final Graphics graphics, final int col, final int row, final int x, final int y, final int colors) {
        if (col < 0 || col > this.cdIds[0].length - 1) {
            return;
        }
        if (row < 0 || row > this.cdIds.length - 1) {
            return;
        }
        if ((0xFF & this.cdIds[row][col]) == 0x0) {
            return;
        }
        this.cds[0xFF & this.cdIds[row][col]].draw(graphics, x, y, colors >>> 8 * (0xFF & this.cdIds[row][col]));
    }
}
