/*
 * Builds sprites from units, where each unit is a tile of a shared tile set placed at an offset
 * with its own transform code. A frame lists unit indices and an animation lists frame indices, so
 * paint follows animations[currentAnimation][currentFrame] into frames and then into the unit
 * arrays. A sprite is filled either by parsing a binary config file or unit by unit through the
 * capacity constructor and initUnits. animate and animateLoop step currentFrame. flip mirrors or
 * rotates units and collision boxes about the pivot and composes transform codes through
 * TRANSFORM_TABLE. copy gives the new sprite its own unit geometry and boxes.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite extends GameObject {
    /**
     * Supplies unit tile sizes and draws the tiles that paint asks for.
     */
    private PakFile tileSet;
    public byte kind;
    public byte tileWidth;
    public byte anchorMode;
    /**
     * left, top, right and bottom bound every unit relative to the sprite origin; they start at 0
     * and only widen.
     */
    public short left;
    public short top;
    public short bottom;
    public short right;
    /**
     * Pivot relative to the origin, used as the centre by flip and marked by paintCds.
     */
    public short refX;
    public short refY;
    public volatile int x;
    public volatile int y;
    public volatile byte transform;
    public volatile boolean visible;
    public volatile boolean active;
    public volatile boolean touchable;
    public volatile boolean solid;
    public volatile boolean looping;
    public volatile boolean collidable;
    /**
     * The offsets are added only when drawing; the collide methods use x and y alone.
     */
    public volatile int offsetX;
    public volatile int offsetY;
    /**
     * Number of units stored so far; addUnit stops at maxUnits.
     */
    private short unitCount;
    private short maxUnits;
    /**
     * Parallel per-unit arrays indexed by unit number: size, offset from the origin, tile id and
     * transform code.
     */
    public short[] unitWidths;
    public short[] unitHeights;
    public short[] unitX;
    public short[] unitY;
    public byte[] unitTiles;
    public byte[] unitFlags;
    /**
     * Number of boxes in use; flip and paintCds cover only slots 0 to cdCount-1.
     */
    private short cdCount;
    private short maxCdCount;
    public Cd[] boxes;
    /**
     * Each frame lists the unit indices to draw.
     */
    private byte[][] frames;
    /**
     * Each animation lists frame indices; currentAnimation and currentFrame pick one entry.
     */
    private byte[][] animations;
    private volatile short currentAnimation;
    public volatile short currentFrame;
    /**
     * Number of extra calls that animate and animateLoop hold each frame for; 0 steps on every
     * call.
     */
    public volatile byte frameDelay;
    private volatile byte delayCounter;
    /**
     * Per-sprite int arrays that this class never reads; copy duplicates them when present.
     */
    public volatile int[] states;
    public volatile int[] timers;
    public volatile int[] stats;
    public volatile int fixedX;
    public volatile int fixedY;
    public volatile boolean facingRight;
    public volatile boolean mirrorY;
    public volatile int speedX;
    public volatile int speedY;
    public volatile int gravity;
    public volatile int moveSpeed;
    public volatile int jumpSpeed;
    public volatile int maxFallSpeed;
    /**
     * Composition table for transform codes, indexed through toIndex by the current code and the
     * applied code; see compose.
     */
    public static final byte[][] TRANSFORM_TABLE;

    /**
     * Leaves every array null; copy fills them in afterwards.
     */
    public Sprite() {
        this.left = 0;
        this.top = 0;
        this.bottom = 0;
        this.right = 0;
        this.refX = 0;
        this.refY = 0;
        this.x = 0;
        this.y = 0;
        this.transform = 0;
        this.visible = true;
        this.active = true;
        this.touchable = true;
        this.solid = true;
        this.looping = true;
        this.collidable = true;
        this.offsetX = 0;
        this.offsetY = 0;
        this.delayCounter = 0;
        this.gravity = 0;
        this.moveSpeed = 0;
        this.jumpSpeed = 0;
        this.maxFallSpeed = 0;
    }

    public Sprite(final PakFile tileSet, final String path) {
        this.left = 0;
        this.top = 0;
        this.bottom = 0;
        this.right = 0;
        this.refX = 0;
        this.refY = 0;
        this.x = 0;
        this.y = 0;
        this.transform = 0;
        this.visible = true;
        this.active = true;
        this.touchable = true;
        this.solid = true;
        this.looping = true;
        this.collidable = true;
        this.offsetX = 0;
        this.offsetY = 0;
        this.delayCounter = 0;
        this.gravity = 0;
        this.moveSpeed = 0;
        this.jumpSpeed = 0;
        this.maxFallSpeed = 0;
        // Garbage is collected before loading and again after parsing, around the loaded file
        // array.
        Debug.collectGarbage();
        this.tileSet = tileSet;
        // The config is read as: a tile width byte; a tile count and that many tile ids; a unit
        // count with four bytes per unit (local tile index, signed x, signed y, transform code); a
        // frame count with a length-prefixed unit list per frame; an animation count with
        // length-prefixed frame lists; and a box group count with length-prefixed groups of
        // five-byte boxes (flags, signed x, signed y, width, height).
        final byte[] data = Debug.loadFile(path);
        int pos = 0;
        Debug.log(new StringBuffer("Spr Config File Loaded ! ").append(data.length).append("(bytes)").toString());
        ++pos;
        this.tileWidth = (byte)(0xFF & data[0]);
        ++pos;
        final int tileCount = 0xFF & data[1];
        Debug.log(new StringBuffer("UsedTile/TotalTile : ").append(tileCount).append(":").append(this.tileSet.count).toString());
        final int[] tiles = new int[tileCount];
        for (int i = 0; i < tileCount; ++i) {
            tiles[i] = (0xFF & data[pos++]);
        }
        this.maxUnits = (short)(0xFF & data[pos++]);
        Debug.log(new StringBuffer(" - Unit Count = ").append(this.maxUnits).toString());
        this.unitTiles = new byte[this.maxUnits];
        this.unitX = new short[this.maxUnits];
        this.unitY = new short[this.maxUnits];
        this.unitWidths = new short[this.maxUnits];
        this.unitHeights = new short[this.maxUnits];
        this.unitFlags = new byte[this.maxUnits];
        for (int j = 0; j < this.maxUnits; ++j) {
            // A unit names its tile through the local table read above: with tiles {5, 9}, a unit
            // byte of 1 gives tile 9.
            this.unitTiles[j] = (byte)tiles[data[pos++]];
            // Offsets are signed bytes, so each unit starts within -128 to 127 of the origin; its
            // size comes from the tile set.
            this.unitX[j] = data[pos++];
            this.unitY[j] = data[pos++];
            this.unitHeights[j] = (short)this.tileSet.getHeight(this.unitTiles[j]);
            this.unitWidths[j] = (short)this.tileSet.getWidth(this.unitTiles[j]);
            this.unitFlags[j] = data[pos++];
            this.expandBounds(this.unitX[j], this.unitY[j], this.unitX[j] + this.unitWidths[j], this.unitY[j] + this.unitHeights[j]);
            ++this.unitCount;
            Debug.log(new StringBuffer(" - - Unit[").append(j).append("] px=").append(this.unitX[j]).append(" py=").append(this.unitY[j]).append(" tileID=").append(this.unitTiles[j]).append(" trans=").append(this.unitFlags[j]).toString());
        }
        this.frames = new byte[0xFF & data[pos++]][];
        Debug.log(new StringBuffer(" - Frame Count = ").append(this.frames.length).toString());
        for (int k = 0; k < this.frames.length; ++k) {
            this.frames[k] = new byte[0xFF & data[pos++]];
            System.arraycopy(data, pos, this.frames[k], 0, this.frames[k].length);
            pos += this.frames[k].length;
            // One byte after each frame's list is skipped; the animation lists below have no such
            // byte.
            ++pos;
            Debug.print(new StringBuffer(" - - Frames[").append(k).append("] = {").toString());
            Debug.dump(this.frames[k]);
            Debug.log("}");
        }
        this.animations = new byte[0xFF & data[pos++]][];
        Debug.log(new StringBuffer(" - Animate Count = ").append(this.animations.length).toString());
        for (int l = 0; l < this.animations.length; ++l) {
            this.animations[l] = new byte[0xFF & data[pos++]];
            System.arraycopy(data, pos, this.animations[l], 0, this.animations[l].length);
            pos += this.animations[l].length;
            Debug.print(new StringBuffer(" - - Animate[").append(l).append("] = {").toString());
            Debug.dump(this.animations[l]);
            Debug.log("}");
        }
        this.cdCount = 0;
        final Cd[][] cdGroups = new Cd[0xFF & data[pos++]][];
        Debug.log(new StringBuffer(" - CD Count = ").append(cdGroups.length).toString());
        for (int group = 0; group < cdGroups.length; ++group) {
            cdGroups[group] = new Cd[0xFF & data[pos++]];
            Debug.log(new StringBuffer(" - - CD[").append(group).append("] Count = ").append(cdGroups[group].length).toString());
            for (int box = 0; box < cdGroups[group].length; ++box) {
                cdGroups[group][box] = new Cd();
                cdGroups[group][box].enabled = true;
                // Flags, width and height are read unsigned (0 to 255), while x and y stay signed.
                cdGroups[group][box].flags = 0xFF & data[pos++];
                cdGroups[group][box].x = data[pos++];
                cdGroups[group][box].y = data[pos++];
                cdGroups[group][box].width = (short)(0xFF & data[pos++]);
                cdGroups[group][box].height = (short)(0xFF & data[pos++]);
                ++this.cdCount;
                Debug.log(new StringBuffer(" - - CD[").append(group).append("][").append(box).append("] x=").append(cdGroups[group][box].x).append(" y=").append(cdGroups[group][box].y).toString());
            }
        }
        // Only group 0 is kept as boxes, so cdCount counts the boxes of group 0 alone.
        this.boxes = cdGroups[0];
        this.cdCount = (short)this.boxes.length;
        // The final byte is only counted in the logged total.
        ++pos;
        Debug.log(new StringBuffer("Spr Init End ! processed ").append(pos).append("(bytes)").toString());
        Debug.collectGarbage();
        // currentFrame is still 0 here, and 0 modulo any length stays 0; a sprite with at most one
        // unit returns early instead.
        this.setAction(0);
    }

    /**
     * Builds a sprite unit by unit. maxUnits fixes the unit capacity and maxCdCount fixes the
     * number of collision box slots.
     */
    public Sprite(final PakFile tileSet, final int anchorMode, final int maxUnits, final int maxCdCount) {
        this.left = 0;
        this.top = 0;
        this.bottom = 0;
        this.right = 0;
        this.refX = 0;
        this.refY = 0;
        this.x = 0;
        this.y = 0;
        this.transform = 0;
        this.visible = true;
        this.active = true;
        this.touchable = true;
        this.solid = true;
        this.looping = true;
        this.collidable = true;
        this.offsetX = 0;
        this.offsetY = 0;
        this.delayCounter = 0;
        this.gravity = 0;
        this.moveSpeed = 0;
        this.jumpSpeed = 0;
        this.maxFallSpeed = 0;
        this.tileSet = tileSet;
        this.anchorMode = (byte)anchorMode;
        this.unitCount = 0;
        this.maxUnits = (short)maxUnits;
        this.unitTiles = new byte[maxUnits];
        this.unitFlags = new byte[maxUnits];
        this.unitWidths = new short[maxUnits];
        this.unitHeights = new short[maxUnits];
        this.unitX = new short[maxUnits];
        this.unitY = new short[maxUnits];
        this.cdCount = 0;
        this.maxCdCount = (short)maxCdCount;
        this.boxes = new Cd[maxCdCount];
        // Action 0, frame 0 becomes drawable once the first addUnit stores animation {0}.
        this.currentAnimation = 0;
        this.currentFrame = 0;
        // One single-entry frame per unit slot; addUnit sets frame k to show unit k alone, so with
        // this constructor an animation works as a list of unit indices.
        this.frames = new byte[maxUnits][1];
    }

    /**
     * Adds a unit at (x, y) showing tile with the given transform flags. It is ignored once
     * maxUnits units exist.
     */
    private void addUnit(final int x, final int y, final int tile, final int flags) {
        // Units 0 to 127 are accepted, so each index fits the byte written into frames below.
        if (this.unitCount > Byte.MAX_VALUE) {
            Debug.log("Out Of Sprite Max Count !");
            return;
        }
        if (this.unitCount < this.maxUnits) {
            this.unitTiles[this.unitCount] = (byte)tile;
            this.unitHeights[this.unitCount] = (short)this.tileSet.getHeight(tile);
            this.unitWidths[this.unitCount] = (short)this.tileSet.getWidth(tile);
            // The first unit sets the pivot to its own centre, adds box 0 covering it and creates
            // animation 0 as {0}. For example, a 16x10 unit at (-8,-5) gives pivot (0,0) and box
            // (-8,-5,16,10). Box 0 needs a maxCdCount of at least 1, or addCd only logs.
            if (this.unitCount == 0) {
                this.setPivot(x + (this.unitWidths[this.unitCount] >> 1), y + (this.unitHeights[this.unitCount] >> 1));
                this.addCd(0, x, y, this.unitWidths[0], this.unitHeights[0]);
                this.addAnimation(new byte[1]);
            }
            this.unitX[this.unitCount] = (short)x;
            this.unitY[this.unitCount] = (short)y;
            this.unitFlags[this.unitCount] = (byte)flags;
            this.frames[this.unitCount][0] = (byte)this.unitCount;
            this.expandBounds(this.unitX[this.unitCount], this.unitY[this.unitCount], this.unitX[this.unitCount] + this.unitWidths[this.unitCount], this.unitY[this.unitCount] + this.unitHeights[this.unitCount]);
            ++this.unitCount;
        }
    }

    /**
     * Adds one unit per tile of tileSet. When centred is true, each unit is centred on the origin.
     * For example, a 16x10 tile is placed at (-8,-5), and odd sizes truncate toward zero.
     */
    public final void initUnits(final PakFile tileSet, final boolean centred) {
        this.tileSet = tileSet;
        // Unit i shows tile i, so tiles past maxUnits get no unit.
        for (int i = 0; i < tileSet.count; ++i) {
            if (centred) {
                this.addUnit(-tileSet.getWidth(i) / 2, -tileSet.getHeight(i) / 2, i, 0);
            } else {
                this.addUnit(0, 0, i, 0);
            }
        }
    }

    /**
     * Appends a copy of animation and copies every existing animation into the grown table. The
     * very first call stores the given array itself, so later changes to that array show through.
     */
    public final void addAnimation(final byte[] animation) {
        // Every existing animation is copied into new arrays, so an array handed to setAnimation
        // earlier stops being shared once another animation is added.
        if (this.animations != null) {
            final byte[][] animations = new byte[this.animations.length + 1][];
            for (int i = 0; i < this.animations.length; ++i) {
                animations[i] = new byte[this.animations[i].length];
                System.arraycopy(this.animations[i], 0, animations[i], 0, this.animations[i].length);
            }
            this.animations = animations;
            this.animations[this.animations.length - 1] = new byte[animation.length];
            System.arraycopy(animation, 0, this.animations[this.animations.length - 1], 0, animation.length);
        }
        else {
            (this.animations = new byte[1][])[0] = animation;
        }
        System.gc();
    }

    /**
     * Replaces animation index with the given array, by reference. When no animations exist yet,
     * the array is appended and index is ignored.
     */
    public final void setAnimation(final int index, final byte[] animation) {
        if (this.animations == null) {
            this.addAnimation(animation);
            return;
        }
        // index is not checked against the current count, and the stored array stays shared with
        // the caller.
        this.animations[index] = animation;
    }

    public final void setAction(final int action) {
        // A sprite with at most one unit never changes action, and animate reports such a sprite
        // as finished.
        if (this.unitCount <= 1) {
            return;
        }
        this.currentAnimation = (short)action;
        // currentFrame is wrapped into the new animation rather than reset: frame 5 with a 3-frame
        // action becomes 2. delayCounter keeps its count.
        this.currentFrame %= this.animations[this.currentAnimation].length;
    }

    /**
     * Neither value is checked here; paint indexes the animation and frame tables with them.
     */
    public final void setActionFrame(final int action, final int frame) {
        if (this.unitCount <= 1) {
            return;
        }
        this.currentAnimation = (short)action;
        this.currentFrame = (short)frame;
    }

    /**
     * Plays once: each frame holds for frameDelay+1 calls, and true comes on the call that would
     * step past the last frame, which stays shown. With frameDelay 2 and 3 frames, frame 1 appears
     * on call 3 and frame 2 on call 6. true returns on call 9 and on every third call after that.
     */
    public final boolean animate() {
        if (this.unitCount <= 1) {
            return true;
        }
        if (this.delayCounter == this.frameDelay) {
            this.delayCounter = 0;
            if (this.currentFrame >= this.animations[this.currentAnimation].length - 1) {
                return true;
            }
            ++this.currentFrame;
        }
        else {
            ++this.delayCounter;
        }
        return false;
    }

    /**
     * Looping counterpart of animate with the same frameDelay+1 calls per frame. It wraps to
     * frame 0 after the last frame.
     */
    public final void animateLoop() {
        if (this.unitCount <= 1) {
            return;
        }
        if (this.delayCounter == this.frameDelay) {
            this.delayCounter = 0;
            ++this.currentFrame;
            // With 3 frames and frameDelay 0, the frames run 1, 2, 0, 1, advancing one step per
            // call.
            if (this.currentFrame >= this.animations[this.currentAnimation].length) {
                this.currentFrame = 0;
            }
            return;
        }
        ++this.delayCounter;
    }

    public final void move(final int dx, final int dy) {
        this.x += dx;
        this.y += dy;
    }

    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Because the bounds start at 0, they always contain the origin: a single 8x8 unit at (4,4)
     * gives left 0, top 0, right 12 and bottom 12.
     */
    private void expandBounds(final int left, final int top, final int right, final int bottom) {
        if (left < this.left) {
            this.left = (short)left;
        }
        if (top < this.top) {
            this.top = (short)top;
        }
        if (right > this.right) {
            this.right = (short)right;
        }
        if (bottom > this.bottom) {
            this.bottom = (short)bottom;
        }
    }

    /**
     * Height is the gap between top and bottom as a positive number, and it includes any space
     * between the origin and the units.
     */
    public final int getHeight() {
        return Math.abs(this.top - this.bottom);
    }

    /**
     * With left -8 and right 8 the width is 16.
     */
    public final int getWidth() {
        return Math.abs(this.left - this.right);
    }

    /**
     * Boxes past maxCdCount are logged and dropped, and cdCount counts only stored boxes.
     */
    private void addCd(final int flags, final int x, final int y, final int width, final int height) {
        if (this.cdCount >= this.maxCdCount) {
            Debug.log("Out of Max CD Count !");
            return;
        }
        this.boxes[this.cdCount] = Cd.create(flags, x, y, width, height);
        ++this.cdCount;
    }

    /**
     * Overwrites slot index without touching cdCount. A slot at or past cdCount is skipped by
     * transform and paintCds.
     */
    public final void setCd(final int index, final int flags, final int x, final int y, final int width, final int height) {
        this.boxes[index] = Cd.create(flags, x, y, width, height);
    }

    public final void setPivot(final int x, final int y) {
        this.refX = (short)x;
        this.refY = (short)y;
    }

    /**
     * Applies transform code about the anchor (refX, refY) to every unit and box, and composes it
     * into the sprite's and each unit's transform code. A code outside 0..7 makes compose throw.
     */
    public final void flip(final byte code) {
        this.transform = compose(this.transform, code);
        // Each unit moves by its centre's offset (dx, dy) from the pivot. Code 1 reflects y, 2
        // reflects x and 3 reflects both. For example, with pivot (0,0) a 6-wide unit at x 2 has
        // dx 5, and code 2 moves it to x -8, so it spans -8..-2 instead of 2..8. Code 0 matches no
        // case and leaves positions alone.
        for (int i = this.unitCount - 1; i >= 0; --i) {
            final short dx = (short)(this.unitX[i] + (this.unitWidths[i] >> 1) - this.refX);
            final short dy = (short)(this.unitY[i] + (this.unitHeights[i] >> 1) - this.refY);
            switch (code) {
                case 1: {
                    this.unitY[i] = (short)(this.refY - dy - (this.unitHeights[i] >> 1));
                    break;
                }
                case 2: {
                    this.unitX[i] = (short)(this.refX - dx - (this.unitWidths[i] >> 1));
                    break;
                }
                case 3: {
                    this.unitX[i] = (short)(this.refX - dx - (this.unitWidths[i] >> 1));
                    this.unitY[i] = (short)(this.refY - dy - (this.unitHeights[i] >> 1));
                    break;
                }
                case 4: {
                    // Codes 4 to 7 swap width and height and place the new centre at the anchor
                    // plus (dy, dx), each with its case's signs.
                    final short width = this.unitWidths[i];
                    this.unitWidths[i] = this.unitHeights[i];
                    this.unitHeights[i] = width;
                    this.unitX[i] = (short)(this.refX + dy - (this.unitWidths[i] >> 1));
                    this.unitY[i] = (short)(this.refY + dx - (this.unitHeights[i] >> 1));
                    break;
                }
                case 5: {
                    final short width = this.unitWidths[i];
                    this.unitWidths[i] = this.unitHeights[i];
                    this.unitHeights[i] = width;
                    this.unitX[i] = (short)(this.refX - dy - (this.unitWidths[i] >> 1));
                    this.unitY[i] = (short)(this.refY + dx - (this.unitHeights[i] >> 1));
                    break;
                }
                case 6: {
                    final short width = this.unitWidths[i];
                    this.unitWidths[i] = this.unitHeights[i];
                    this.unitHeights[i] = width;
                    this.unitX[i] = (short)(this.refX + dy - (this.unitWidths[i] >> 1));
                    this.unitY[i] = (short)(this.refY - dx - (this.unitHeights[i] >> 1));
                    break;
                }
                case 7: {
                    final short width = this.unitWidths[i];
                    this.unitWidths[i] = this.unitHeights[i];
                    this.unitHeights[i] = width;
                    this.unitX[i] = (short)(this.refX - dy - (this.unitWidths[i] >> 1));
                    this.unitY[i] = (short)(this.refY - dx - (this.unitHeights[i] >> 1));
                    break;
                }
            }
            // The unit's own code is composed with the applied code, and paint passes that result
            // to tileSet.draw.
            this.unitFlags[i] = compose(this.unitFlags[i], code);
        }
        // Boxes take the same moves and size swaps as units but keep their flags; only slots below
        // cdCount are moved.
        for (int j = this.cdCount - 1; j >= 0; --j) {
            final short dx = (short)(this.boxes[j].x + (this.boxes[j].width >> 1) - this.refX);
            final short dy = (short)(this.boxes[j].y + (this.boxes[j].height >> 1) - this.refY);
            switch (code) {
                case 1: {
                    this.boxes[j].y = (short)(this.refY - dy - (this.boxes[j].height >> 1));
                    break;
                }
                case 2: {
                    this.boxes[j].x = (short)(this.refX - dx - (this.boxes[j].width >> 1));
                    break;
                }
                case 3: {
                    this.boxes[j].x = (short)(this.refX - dx - (this.boxes[j].width >> 1));
                    this.boxes[j].y = (short)(this.refY - dy - (this.boxes[j].height >> 1));
                    break;
                }
                case 4: {
                    final short width = this.boxes[j].width;
                    this.boxes[j].width = this.boxes[j].height;
                    this.boxes[j].height = width;
                    this.boxes[j].x = (short)(this.refX + dy - (this.boxes[j].width >> 1));
                    this.boxes[j].y = (short)(this.refY + dx - (this.boxes[j].height >> 1));
                    break;
                }
                case 5: {
                    final short width = this.boxes[j].width;
                    this.boxes[j].width = this.boxes[j].height;
                    this.boxes[j].height = width;
                    this.boxes[j].x = (short)(this.refX - dy - (this.boxes[j].width >> 1));
                    this.boxes[j].y = (short)(this.refY + dx - (this.boxes[j].height >> 1));
                    break;
                }
                case 6: {
                    final short width = this.boxes[j].width;
                    this.boxes[j].width = this.boxes[j].height;
                    this.boxes[j].height = width;
                    this.boxes[j].x = (short)(this.refX + dy - (this.boxes[j].width >> 1));
                    this.boxes[j].y = (short)(this.refY - dx - (this.boxes[j].height >> 1));
                    break;
                }
                case 7: {
                    final short width = this.boxes[j].width;
                    this.boxes[j].width = this.boxes[j].height;
                    this.boxes[j].height = width;
                    this.boxes[j].x = (short)(this.refX - dy - (this.boxes[j].width >> 1));
                    this.boxes[j].y = (short)(this.refY - dx - (this.boxes[j].height >> 1));
                    break;
                }
            }
        }
    }

    /**
     * Maps a code to its row or column in TRANSFORM_TABLE: 1 and 2 trade places, as do 4 and 6,
     * while 0, 3, 5 and 7 keep theirs. Any other code gives -1.
     */
    private static final int toIndex(final byte code) {
        switch (code) {
            case 0: {
                return 0;
            }
            case 2: {
                return 1;
            }
            case 1: {
                return 2;
            }
            case 3: {
                return 3;
            }
            case 6: {
                return 4;
            }
            case 5: {
                return 5;
            }
            case 4: {
                return 6;
            }
            case 7: {
                return 7;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * The row comes from the current code and the column from the applied one. compose(0, c)
     * returns c for every code 0 to 7, and compose(2, 2) reads row 1, column 1 and returns 0.
     */
    private static byte compose(final byte code, final byte applied) {
        return Sprite.TRANSFORM_TABLE[toIndex(code)][toIndex(applied)];
    }

    @Override
    public final void paint(final Graphics graphics) {
        if (this.visible) {
            // The frame's units are drawn from last to first, so lower-numbered units are painted
            // over the others. Each unit lands at x + unitX + offsetX, y + unitY + offsetY with
            // its own tile and transform code.
            for (int i = this.frames[this.animations[this.currentAnimation][this.currentFrame]].length - 1; i >= 0; --i) {
                this.tileSet.draw(graphics, this.unitTiles[this.frames[this.animations[this.currentAnimation][this.currentFrame]][i]], this.x + this.unitX[this.frames[this.animations[this.currentAnimation][this.currentFrame]][i]] + this.offsetX, this.y + this.unitY[this.frames[this.animations[this.currentAnimation][this.currentFrame]][i]] + this.offsetY, this.unitFlags[this.frames[this.animations[this.currentAnimation][this.currentFrame]][i]]);
            }
        }
    }

    public final void paintCds(final Graphics graphics, final int colors) {
        if (this.visible) {
            for (int i = 0; i < this.cdCount; ++i) {
                // Box i uses colors shifted right 8*i bits. Java uses only the low five bits of an
                // int shift count, so from box 4 on the shifts repeat.
                this.boxes[i].draw(graphics, this.x + this.offsetX, this.y + this.offsetY, colors >>> 8 * i);
                // A one-pixel mark at the pivot is drawn once per box, in whatever colour the
                // graphics holds at that point.
                graphics.fillRect(this.x + this.offsetX + this.refX, this.y + this.offsetY + this.refY, 1, 1);
            }
        }
    }

    /**
     * Tests collision boxes box and box2 at x/y only, ignoring offsetX/offsetY. False when
     * either sprite is inactive.
     */
    public static final boolean collide(final Sprite sprite, final int box, final Sprite sprite2, final int box2) {
        return sprite.active && sprite2.active && Cd.collide(sprite.boxes[box], sprite.x, sprite.y, sprite2.boxes[box2], sprite2.x, sprite2.y, false);
    }

    /**
     * Same as collide, but passes true as Cd.collide's last argument.
     */
    public static final boolean collidePrecise(final Sprite sprite, final int box, final Sprite sprite2, final int box2) {
        return sprite.active && sprite2.active && Cd.collide(sprite.boxes[box], sprite.x, sprite.y, sprite2.boxes[box2], sprite2.x, sprite2.y, true);
    }

    /**
     * The lone box cd is placed at (x, y) as given; the sprite's offsets are ignored, as in
     * collide.
     */
    public static final boolean collideWithCd(final Sprite sprite, final int box, final Cd cd, final int x, final int y, final boolean precise) {
        return sprite.active && Cd.collide(sprite.boxes[box], sprite.x, sprite.y, cd, x, y, precise);
    }

    /**
     * Starts from the no-argument constructor, so delayCounter begins at 0 in the copy.
     */
    public final Sprite copy() {
        final Sprite sprite = new Sprite();
        sprite.kind = this.kind;
        sprite.tileWidth = this.tileWidth;
        sprite.tileSet = this.tileSet;
        sprite.layer = this.layer;
        sprite.anchorMode = this.anchorMode;
        sprite.x = this.x;
        sprite.y = this.y;
        sprite.speedX = this.speedX;
        sprite.speedY = this.speedY;
        sprite.left = this.left;
        sprite.top = this.top;
        sprite.bottom = this.bottom;
        sprite.right = this.right;
        sprite.transform = this.transform;
        sprite.refX = this.refX;
        sprite.refY = this.refY;
        sprite.collidable = this.collidable;
        sprite.visible = this.visible;
        sprite.active = this.active;
        sprite.touchable = this.touchable;
        sprite.solid = this.solid;
        sprite.looping = this.looping;
        sprite.offsetX = this.offsetX;
        sprite.offsetY = this.offsetY;
        sprite.unitCount = this.unitCount;
        sprite.maxUnits = this.maxUnits;
        // unitTiles, frames and animations are shared, so setAnimation on either sprite changes
        // what both play. flip on the copy changes only its own unit positions, sizes and codes,
        // which are copied below.
        sprite.unitTiles = this.unitTiles;
        System.arraycopy(this.unitFlags, 0, sprite.unitFlags = new byte[this.unitFlags.length], 0, this.unitFlags.length);
        System.arraycopy(this.unitWidths, 0, sprite.unitWidths = new short[this.unitWidths.length], 0, this.unitWidths.length);
        System.arraycopy(this.unitHeights, 0, sprite.unitHeights = new short[this.unitHeights.length], 0, this.unitHeights.length);
        System.arraycopy(this.unitX, 0, sprite.unitX = new short[this.unitX.length], 0, this.unitX.length);
        System.arraycopy(this.unitY, 0, sprite.unitY = new short[this.unitY.length], 0, this.unitY.length);
        sprite.cdCount = this.cdCount;
        sprite.maxCdCount = this.maxCdCount;
        sprite.boxes = new Cd[this.boxes.length];
        // Each non-null box is rebuilt with Cd's copy constructor; null slots stay null.
        for (int i = sprite.boxes.length - 1; i >= 0; --i) {
            if (this.boxes[i] != null) {
                sprite.boxes[i] = new Cd(this.boxes[i]);
            }
        }
        sprite.frames = this.frames;
        sprite.animations = this.animations;
        sprite.currentAnimation = this.currentAnimation;
        sprite.currentFrame = this.currentFrame;
        sprite.frameDelay = this.frameDelay;
        // The state, timer and stat arrays are copied only when present; otherwise the copy keeps
        // null.
        if (this.states != null) {
            System.arraycopy(this.states, 0, sprite.states = new int[this.states.length], 0, this.states.length);
        }
        if (this.timers != null) {
            System.arraycopy(this.timers, 0, sprite.timers = new int[this.timers.length], 0, this.timers.length);
        }
        if (this.stats != null) {
            System.arraycopy(this.stats, 0, sprite.stats = new int[this.stats.length], 0, this.stats.length);
        }
        sprite.fixedX = this.fixedX;
        sprite.fixedY = this.fixedY;
        sprite.facingRight = this.facingRight;
        sprite.mirrorY = this.mirrorY;
        sprite.gravity = this.gravity;
        sprite.moveSpeed = this.moveSpeed;
        sprite.jumpSpeed = this.jumpSpeed;
        sprite.maxFallSpeed = this.maxFallSpeed;
        return sprite;
    }

    static {
        TRANSFORM_TABLE = new byte[][] { { 0, 2, 1, 3, 6, 5, 4, 7 }, { 2, 0, 3, 1, 4, 7, 6, 5 }, { 1, 3, 0, 2, 7, 4, 5, 6 }, { 3, 1, 2, 0, 5, 6, 7, 4 }, { 6, 7, 4, 5, 3, 0, 2, 1 }, { 5, 4, 7, 6, 0, 3, 1, 2 }, { 4, 5, 6, 7, 1, 2, 0, 3 }, { 7, 6, 5, 4, 2, 1, 3, 0 } };
    }
}
