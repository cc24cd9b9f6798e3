import javax.microedition.lcdui.Graphics;

public interface Renderable {
    /**
     * Screens implement this: update advances state and render draws it.
     */
    void update();
    
    void render(Graphics g);
}
