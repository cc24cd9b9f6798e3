/*
 * Loads one shared pak per update call, so a frame is drawn between loads, and opens scene 2 once
 * all eight are in. render shows a bar filled in proportion to the paks loaded.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The first scene: loads the resources shared by all levels, one pak a frame, then opens the menu.
 */
public final class LoadingScreen implements Renderable {
    private static final int PAK_COUNT = 8;
    private int loaded;

    public final void update() {
        if (this.loaded < PAK_COUNT) {
            GameLevel.loadPak(this.loaded);
            ++this.loaded;
            return;
        }
        GameView.loadScene(2);
    }

    public final void render(final Graphics graphics) {
        GameView.clearScreen(0);
        final int width = GameView.gameWidth - 40;
        final int x = GameView.originX + 20;
        final int y = GameView.originY + GameView.gameHeight / 2;
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x - 1, y - 1, width + 1, 7);
        // The fill grows by an eighth per pak; with a 200-pixel bar, 3 paks give 200*3/8 = 75
        // pixels.
        graphics.fillRect(x, y, width * this.loaded / PAK_COUNT, 6);
        FontUtil.drawString(graphics, "\u8bfb\u53d6\u4e2d...", x, y - FontUtil.fontHeight - 4, -1, -16777216, Graphics.TOP);
    }
}
