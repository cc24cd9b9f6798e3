/**
 * Holds a game object together with an int index.
 */
public final class SpriteSlot {
    public GameObject sprite;
    public int index;
}
