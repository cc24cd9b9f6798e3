import javax.microedition.lcdui.Graphics;

/**
 * Collision box relative to its owner's position. flags is a bit mask: a precise test needs the
 * two boxes to share at least one bit.
 */
public final class Cd {
    public boolean enabled;
    public int flags;
    public short x;
    public short y;
    public short width;
    public short height;

    public Cd() {
    }

    public Cd(final Cd cd) {
        this.enabled = cd.enabled;
        this.flags = cd.flags;
        this.x = cd.x;
        this.y = cd.y;
        this.width = cd.width;
        this.height = cd.height;
    }

    public static final Cd create(final int flags, final int x, final int y, final int width, final int height) {
        final Cd cd = new Cd();
        cd.enabled = true;
        cd.flags = flags;
        cd.x = (short)x;
        cd.y = (short)y;
        cd.width = (short)width;
        cd.height = (short)height;
        return cd;
    }

    /**
     * Outlines the box with its owner at (ownerX, ownerY). Only the RGB part of color is used.
     */
    public final void draw(final Graphics graphics, final int ownerX, final int ownerY, final int color) {
        graphics.setColor(color & 0xFFFFFF);
        graphics.drawRect(ownerX + this.x, ownerY + this.y, this.width - 1, this.height - 1);
    }

    /**
     * Both boxes must be enabled and overlap; boxes that only touch at an edge do not collide.
     * With precise set the flags must also share a bit.
     */
    public static final boolean collide(final Cd cd, final int x, final int y, final Cd cd2, final int x2, final int y2, final boolean precise) {
        if (!cd.enabled || !cd2.enabled) {
            return false;
        }
        if (precise && (cd.flags & cd2.flags) == 0) {
            return false;
        }
        final int left = x + cd.x;
        final int top = y + cd.y;
        final int left2 = x2 + cd2.x;
        final int top2 = y2 + cd2.y;
        return left < left2 + cd2.width && left2 < left + cd.width && top < top2 + cd2.height && top2 < top + cd.height;
    }
}
