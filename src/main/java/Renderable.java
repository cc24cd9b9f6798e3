import javax.microedition.lcdui.Graphics;

public interface Renderable {
    /**
     * Screens implement this: update advances state and paint2 draws it.
     */
    void update();
    
    void paint2(Graphics g);
}
