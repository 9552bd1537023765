/**
 * A point, in world units or in screen pixels.
 */
public class Sprite {

    public int x = 0;
    public int y = 0;
}
