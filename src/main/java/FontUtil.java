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
     * Draws s at (n, n2) in colour n3. The low byte of n5 is the Graphics anchor, LEFT when it has
     * no horizontal bit; n5 above 0xFFFF first draws a one-pixel border in n4 under the text.
     */
    public static final void drawString(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final int n5) {
        int anchor = n5 & 0xFF;
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        graphics.setFont(Font.getDefaultFont());
        if (n5 > 0xFFFF) {
            graphics.setColor(n4 & 0xFFFFFF);
            graphics.drawString(s, n - 1, n2, anchor);
            graphics.drawString(s, n + 1, n2, anchor);
            graphics.drawString(s, n, n2 - 1, anchor);
            graphics.drawString(s, n, n2 + 1, anchor);
        }
        graphics.setColor(n3 & 0xFFFFFF);
        graphics.drawString(s, n, n2, anchor);
    }
}
