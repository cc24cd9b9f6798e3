import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in the default font. Colours are 0xAARRGGBB, of which only RGB is drawn.
 */
public final class FontUtil {
    public static int fontHeight = Font.getDefaultFont().getHeight();

    public static final int stringWidth(final String s) {
        return Font.getDefaultFont().stringWidth(s);
    }

    /**
     * Draws s at (x, y) in color. The low byte of anchor is the Graphics anchor, LEFT when it has
     * no horizontal bit; anchor above 0xFFFF first draws a one-pixel border in borderColor under
     * the text.
     */
    public static final void drawString(final Graphics graphics, final String s, final int x, final int y, final int color, final int borderColor, final int anchor) {
        int align = anchor & 0xFF;
        if ((align & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            align |= Graphics.LEFT;
        }
        graphics.setFont(Font.getDefaultFont());
        if (anchor > 0xFFFF) {
            graphics.setColor(borderColor & 0xFFFFFF);
            graphics.drawString(s, x - 1, y, align);
            graphics.drawString(s, x + 1, y, align);
            graphics.drawString(s, x, y - 1, align);
            graphics.drawString(s, x, y + 1, align);
        }
        graphics.setColor(color & 0xFFFFFF);
        graphics.drawString(s, x, y, align);
    }
}
