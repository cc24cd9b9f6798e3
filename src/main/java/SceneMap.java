import javax.microedition.lcdui.Graphics;

/**
 * The world: tile maps, the sprites on them and the viewports that show them. Sprite slots are
 * indices into sprites; a viewport's camera is kept inside its map.
 */
public final class SceneMap {
    public boolean drawBoxes;
    public Viewport[] viewports;
    public TileMap[] tileMaps;
    public Sprite[] sprites;
    /**
     * The sprites in drawing order, lowest layer first.
     */
    private SpriteSlot[] slots;

    /**
     * Orders the sprites for drawing by layer; sprites of one layer keep their slot order.
     */
    public final void init() {
        this.slots = new SpriteSlot[this.sprites.length];
        for (int i = 0; i < this.sprites.length; ++i) {
            final SpriteSlot slot = new SpriteSlot();
            slot.sprite = this.sprites[i];
            slot.index = i;
            int j = i;
            while (j > 0 && this.slots[j - 1].sprite.layer > slot.sprite.layer) {
                this.slots[j] = this.slots[j - 1];
                --j;
            }
            this.slots[j] = slot;
        }
    }

    /**
     * Draws viewport v's tiles, then the sprites in layer order, clipped to the viewport.
     */
    public final void paint(final Graphics graphics, final int v) {
        final Viewport viewport = this.viewports[v];
        final TileMap tileMap = this.tileMaps[viewport.map];
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipW = graphics.getClipWidth();
        final int clipH = graphics.getClipHeight();
        graphics.setClip(viewport.screenX, viewport.screenY, viewport.width, viewport.height);
        final int lastRow = (viewport.y + viewport.height - 1) / viewport.tileHeight;
        final int lastCol = (viewport.x + viewport.width - 1) / viewport.tileWidth;
        for (int row = viewport.y / viewport.tileHeight; row <= lastRow; ++row) {
            for (int col = viewport.x / viewport.tileWidth; col <= lastCol; ++col) {
                final int x = this.toScreenX(v, col * viewport.tileWidth);
                final int y = this.toScreenY(v, row * viewport.tileHeight);
                tileMap.drawBaseTile(graphics, col, row, x, y);
                if (this.drawBoxes) {
                    tileMap.drawBaseTileCd(graphics, col, row, x, y, -1);
                }
            }
        }
        graphics.translate(this.toScreenX(v, 0), this.toScreenY(v, 0));
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i].sprite.paint(graphics);
            if (this.drawBoxes) {
                this.sprites[this.slots[i].index].paintCds(graphics, -1);
            }
        }
        graphics.translate(-this.toScreenX(v, 0), -this.toScreenY(v, 0));
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws a list of sprites outside the slots (effects, sparks) the way paint draws its own.
     */
    public final void paintSprites(final Graphics graphics, final int v, final Sprite[] array) {
        final Viewport viewport = this.viewports[v];
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipW = graphics.getClipWidth();
        final int clipH = graphics.getClipHeight();
        graphics.setClip(viewport.screenX, viewport.screenY, viewport.width, viewport.height);
        graphics.translate(this.toScreenX(v, 0), this.toScreenY(v, 0));
        for (int i = 0; i < array.length; ++i) {
            array[i].paint(graphics);
        }
        graphics.translate(-this.toScreenX(v, 0), -this.toScreenY(v, 0));
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    public final void setCamera(final int v, final int map, final int x, final int y) {
        this.viewports[v].x = x;
        this.viewports[v].y = y;
        this.clampCamera(this.viewports[v], this.tileMaps[map]);
    }

    public final void scrollCamera(final int v, final int map, final int dx, final int dy) {
        this.setCamera(v, map, this.viewports[v].x + dx, this.viewports[v].y + dy);
    }

    /**
     * Keeps every viewport's camera inside its own map.
     */
    public final void update() {
        for (int i = 0; i < this.viewports.length; ++i) {
            this.clampCamera(this.viewports[i], this.tileMaps[this.viewports[i].map]);
        }
    }

    private void clampCamera(final Viewport viewport, final TileMap tileMap) {
        if (viewport.x > tileMap.getWidth() - viewport.width) {
            viewport.x = tileMap.getWidth() - viewport.width;
        }
        if (viewport.x < 0) {
            viewport.x = 0;
        }
        if (viewport.y > tileMap.getHeight() - viewport.height) {
            viewport.y = tileMap.getHeight() - viewport.height;
        }
        if (viewport.y < 0) {
            viewport.y = 0;
        }
    }

    public final int toScreenX(final int v, final int x) {
        return this.viewports[v].screenX + x - this.viewports[v].x;
    }

    public final int toScreenY(final int v, final int y) {
        return this.viewports[v].screenY + y - this.viewports[v].y;
    }

    /**
     * Moves a sprite by (dx, dy) one pixel at a time. Returns true, and stops before the pixel,
     * when one of its boxes would overlap a tile box whose flags it meets.
     */
    public final boolean moveSprite(final int slot, final int map, final int dx, final int dy) {
        final Sprite sprite = this.sprites[slot];
        final int stepX = dx > 0 ? 1 : -1;
        final int stepY = dy > 0 ? 1 : -1;
        for (int i = Math.abs(dx); i > 0; --i) {
            if (this.hitsTiles(sprite, 0, sprite.boxes.length - 1, map, true, stepX, 0)) {
                return true;
            }
            sprite.move(stepX, 0);
        }
        for (int i = Math.abs(dy); i > 0; --i) {
            if (this.hitsTiles(sprite, 0, sprite.boxes.length - 1, map, true, 0, stepY)) {
                return true;
            }
            sprite.move(0, stepY);
        }
        return false;
    }

    /**
     * True when the box, one pixel lower, meets a tile box: the sprite stands on something.
     */
    public final boolean checkTiles(final int slot, final int box, final int map, final boolean precise) {
        return this.hitsTiles(this.sprites[slot], box, box, map, precise, 0, 1);
    }

    /**
     * True while one of the boxes firstBox..lastBox meets a tile box. With solidOnly, a sprite that
     * is not solid never does.
     */
    public final boolean overlapsTiles(final int slot, final int firstBox, final int lastBox, final boolean precise, final int map, final boolean solidOnly) {
        if (solidOnly && !this.sprites[slot].solid) {
            return false;
        }
        return this.hitsTiles(this.sprites[slot], firstBox, lastBox, map, precise, 0, 0);
    }

    public final boolean collides(final int slot, final int box, final int slot2, final int box2, final boolean precise) {
        if (precise) {
            return Sprite.collidePrecise(this.sprites[slot], box, this.sprites[slot2], box2);
        }
        return Sprite.collide(this.sprites[slot], box, this.sprites[slot2], box2);
    }

    /**
     * Tests boxes firstBox..lastBox of the sprite, shifted by (dx, dy), against the boxes of the
     * cells under them. Cell box id 0 has no box.
     */
    private boolean hitsTiles(final Sprite sprite, final int firstBox, final int lastBox, final int map, final boolean precise, final int dx, final int dy) {
        final TileMap tileMap = this.tileMaps[map];
        for (int i = firstBox; i <= lastBox; ++i) {
            final Cd cd = sprite.boxes[i];
            if (cd == null || !cd.enabled) {
                continue;
            }
            final int left = sprite.x + dx + cd.x;
            final int top = sprite.y + dy + cd.y;
            final int lastCol = Math.min((left + cd.width - 1) / tileMap.tileWidth, tileMap.cdIds[0].length - 1);
            final int lastRow = Math.min((top + cd.height - 1) / tileMap.tileHeight, tileMap.cdIds.length - 1);
            for (int row = Math.max(top / tileMap.tileHeight, 0); row <= lastRow; ++row) {
                for (int col = Math.max(left / tileMap.tileWidth, 0); col <= lastCol; ++col) {
                    final int id = 0xFF & tileMap.cdIds[row][col];
                    if (id != 0 && Sprite.collideWithCd(sprite, i, tileMap.cds[id], col * tileMap.tileWidth - dx, row * tileMap.tileHeight - dy, precise)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
