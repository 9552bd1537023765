/**
 * Maps world points to screen pixels. World y grows upward from the ground, and focus is the world
 * point at the bottom-left of the view.
 */
public class Camera {

    /**
     * Screen offset added to every projected point.
     */
    public static class Viewport {
        public int offsetX = 0;
        public int offsetY = 0;
    }

    public Sprite focus = new Sprite();
    public Viewport viewport = new Viewport();
    public int worldHeight;

    /**
     * The view is the playfield, which run re-reads on every frame. The view size given here is the
     * playfield's at the start, which the host may change once the canvas is shown full screen.
     */
    public Camera(int worldHeight, int viewWidth, int viewHeight) {
        this.worldHeight = worldHeight;
    }

    /**
     * Example: focus.y 100 and a view 200 high put world height 100 on the bottom row (200) and
     * world height 300 on the top row (0).
     */
    public Sprite project(int x, int y) {
        Sprite p = new Sprite();
        p.x = x - focus.x + viewport.offsetX;
        p.y = SkankyBungee.gameHeight - (y - focus.y) + viewport.offsetY;
        return p;
    }

    /**
     * Follows a world point by putting it at the middle of the view, with the view kept inside
     * world heights 0 to worldHeight.
     */
    public void moveTo(int x, int y) {
        focus.x = x;
        focus.y = y - (SkankyBungee.gameHeight / 2);
        if (focus.y + SkankyBungee.gameHeight > worldHeight) {
            focus.y = worldHeight - SkankyBungee.gameHeight;
        }
        if (focus.y < 0) {
            focus.y = 0;
        }
    }
}
