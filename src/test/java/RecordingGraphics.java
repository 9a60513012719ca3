/*
 * Records every drawString call with the colour set at that moment, so a test can paint a screen
 * offscreen and read back what it shows. paint calls a screen's own paint method by reflection,
 * and textsIn filters the record by colour. Of the other drawing calls, only drawImage does
 * anything, and it just counts images.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A Graphics that keeps each string drawn with its colour, for reading what a screen shows. */
final class RecordingGraphics extends Graphics {

    /**
     * texts and colors are parallel: the colour at index i is the one in force when the text at
     * index i was drawn.
     */
    final Vector texts = new Vector();
    final Vector colors = new Vector();
    int images;
    private int color;

    /**
     * getDeclaredMethod finds only a paint declared by the screen's own class, not an inherited
     * one; setAccessible lets it be called even when it is not public.
     */
    static RecordingGraphics paint(final javax.microedition.lcdui.Displayable screen) throws Exception {
        final RecordingGraphics graphics = new RecordingGraphics();
        final java.lang.reflect.Method paint = screen.getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(screen, graphics);
        return graphics;
    }

    /** the strings drawn in that colour */
    Vector textsIn(final int rgb) {
        final Vector found = new Vector();
        for (int i = 0; i < this.texts.size(); ++i) {
            if (((Integer) this.colors.elementAt(i)).intValue() == rgb) {
                found.addElement(this.texts.elementAt(i));
            }
        }
        return found;
    }

    public void setColor(final int rgb) {
        // Masking off the alpha byte lets colours compare with plain 0xRRGGBB values: 0xFFFF0000
        // is stored as 0xFF0000.
        this.color = rgb & 0xFFFFFF;
    }

    public int getColor() {
        return this.color;
    }

    public void drawString(final String text, final int x, final int y, final int anchor) {
        this.texts.addElement(text);
        this.colors.addElement(new Integer(this.color));
    }

    public void setFont(final Font font) {
    }

    public void drawLine(final int x1, final int y1, final int x2, final int y2) {
    }

    public void fillRect(final int x, final int y, final int width, final int height) {
    }

    public void drawImage(final Image image, final int x, final int y, final int anchor) {
        ++this.images;
    }

    public void drawRegion(final Image image, final int x, final int y, final int width, final int height, final int transform, final int x2, final int y2, final int anchor) {
    }
}
