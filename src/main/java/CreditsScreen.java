/*
 * Scrolls a fixed list of text lines up the game viewport, one pixel per frame and 16 pixels
 * apart, dimming each line by its distance from the vertical centre. update leaves the screen by
 * resetting MainMenuScreen.screenState and loading scene 2, either when the scroll ends or when a
 * key test passes. render places every line from GameView.frameCount alone, so the screen keeps no
 * scroll state of its own.
 */
import javax.microedition.lcdui.Graphics;

public final class CreditsScreen implements Renderable {
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int centerX;
    public int centerY;
    public String[] lines;
    
    public CreditsScreen() {
        // The view rectangle and its centre are copied once here, so later changes to GameView do
        // not move this screen.
        this.viewX = GameView.originX;
        this.viewY = GameView.originY;
        this.viewWidth = GameView.gameWidth;
        this.viewHeight = GameView.gameHeight;
        this.centerX = this.viewX + this.viewWidth / 2;
        this.centerY = this.viewY + this.viewHeight / 2;
        this.lines = new String[] { "", "", "", "\u5236\u4f5c\u56e2\u4f53", "", "\u9879\u76ee\u8d1f\u8d23\u4eba\u5458", "\u5f20\u4e09", "", "\u7b56\u5212\u4eba\u5458", "\u738b\u4e94", "", "\u7f8e\u5de5\u4eba\u5458", "\u738b\u4e94", "", "\u7a0b\u5e8f\u4eba\u5458", "coder0001", "", "\u97f3\u4e50\u5236\u4f5c\u4eba\u5458", "coder0001", "", "\u6d4b\u8bd5\u4eba\u5458", "\u5f20  \u4e09", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "\u6e38\u620f \u7ed3\u675f" };
    }
    
    public final void update() {
        // Line i reaches the top edge after viewHeight + 16*i frames, and the limit waits one more
        // line: 10 lines at height 200 end after frame 360.
        if (GameView.frameCount > 16 * this.lines.length + this.viewHeight) {
            MainMenuScreen.screenState = 0;
            GameView.loadScene(2);
        }
        if (GameView.isKeyPressed(458752)) {
            MainMenuScreen.screenState = 0;
            GameView.loadScene(2);
        }
    }
    
    public final void render(final Graphics graphics) {
        GameView.clearScreen(0);
        for (int i = 0; i < this.lines.length; ++i) {
            final int x = this.centerX - FontUtil.stringWidth(this.lines[i]) / 2;
            final int y = this.viewY + this.viewHeight - GameView.frameCount + i * 16;
            int fade = Math.abs(this.centerY - y) * 2;
            if (fade >= 255) {
                fade = 255;
            }
            if (fade <= 0) {
                fade = 0;
            }
            final int brightness = 255 - fade;
            // Packs brightness into the three low bytes, added to 2130706432.
            final int color = 2130706432 + brightness * 65536 + brightness * 256 + brightness;
            if (y > this.viewY && y + 16 < this.viewY + this.viewHeight) {
                FontUtil.drawString(GameView.graphics, this.lines[i], x, y, color, -16777216, 131088);
            }
        }
    }
}
