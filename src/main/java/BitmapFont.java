import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from a strip image that holds one cell per character, left to right in the order of
 * the character set given to load.
 */
public class BitmapFont {

    public int charWidth;
    /**
     * Pixels from the start of one character to the start of the next.
     */
    public int advance;

    private String chars;
    private Image image;
    private int charHeight;
    private boolean upperCase;

    /**
     * With upperCase set, lower case letters are drawn with the upper case cells.
     */
    public void load(String chars, Image image, int charWidth, int charHeight, boolean upperCase) {
        this.chars = chars;
        this.image = image;
        this.charWidth = charWidth;
        this.charHeight = charHeight;
        this.upperCase = upperCase;
        advance = charWidth;
    }

    /**
     * A character missing from the set leaves a blank cell.
     */
    public void drawText(String text, int x, int y, Graphics g) {
        if (upperCase) {
            text = text.toUpperCase();
        }
        for (int i = 0; i < text.length(); i++) {
            int cell = chars.indexOf(text.charAt(i));
            if (cell >= 0) {
                g.drawRegion(image, cell * charWidth, 0, charWidth, charHeight,
                        javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += advance;
        }
    }
}
