import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One background cloud in a height band. It drifts left by speed pixels for every scene drawn and
 * comes back in at the right edge once it has left the view.
 */
public class Cloud {

    public int worldY;

    private int x;
    private int minY;
    private int maxY;
    private Image[] images;
    private int speed;
    private int gameWidth;
    private int width;
    private int kind;
    private int variant;

    public Cloud(int minY, int maxY, Image[] images, int speed, int gameWidth, int width, int kind) {
        this.minY = minY;
        this.maxY = maxY;
        this.images = images;
        this.speed = speed;
        this.gameWidth = gameWidth;
        this.width = width;
        this.kind = kind;
    }

    /**
     * A fresh random place in the band, x 0 to gameWidth - 1, and one of the two images of the
     * kind.
     */
    public void reset() {
        worldY = minY + (SkankyBungee.random.nextInt() & 0xFFFF) % (maxY - minY);
        x = (SkankyBungee.random.nextInt() & 0xFFFF) % gameWidth;
        variant = SkankyBungee.random.nextInt() & 1;
    }

    public void drift() {
        x -= speed;
        if (x < -width) {
            x = gameWidth;
            worldY = minY + (SkankyBungee.random.nextInt() & 0xFFFF) % (maxY - minY);
        }
    }

    public void draw(Graphics g, Camera camera) {
        Sprite pos = camera.project(x, worldY);
        g.drawImage(images[(2 * kind) + variant], pos.x, pos.y, Graphics.TOP | Graphics.LEFT);
    }
}
