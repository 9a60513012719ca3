/*
 * Shows a scrolling list of titles with a pulsing highlight bar. The constructor starts a timer
 * whose RepaintTask changes pulseIndex and blinkIndex every 100 ms, and paint reads them for the
 * bar's shade and the selected title's colour. keyPressed moves the selection, which paint then
 * scrolls into view, or sends an SMS from a new thread so the key handler does not wait on it.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Lists the titles of one download item of the menu: games, themes or ringtones. Select orders
 * the selected title by SMS as "keyword code" to the number; a soft key returns to the menu.
 */
public final class ItemListCanvas extends Canvas {

    /** 0..10, advanced by RepaintTask: the highlight bar's shade */
    int pulseIndex;
    /** 0..10, advanced by RepaintTask: the selected title blinks in its last steps */
    int blinkIndex;
    private final String keyword;
    private final String number;
    /**
     * titles and codes are read at the same index: the code ordered for titles[i] is codes[i].
     */
    private final String[] titles;
    private final String[] codes;
    private final MainCanvas canvas;
    private final GameMIDlet midlet;
    private final Timer timer;
    private final Font font;
    private int selectedIndex;
    private int scrollOffset;

    public ItemListCanvas(final String keyword, final String number, final String[] titles, final String[] codes, final MainCanvas canvas, final GameMIDlet midlet) {
        this.keyword = keyword;
        this.number = number;
        this.titles = titles;
        this.codes = codes;
        this.canvas = canvas;
        this.midlet = midlet;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.setFullScreenMode(true);
        this.timer = new Timer();
        // The timer starts at once and is cancelled only by the soft keys in keyPressed.
        this.timer.schedule(new RepaintTask(this), 0L, 100L);
    }

    protected final void paint(final Graphics graphics) {
        final int lineHeight = this.font.getHeight() + 2;
        // One line height at the bottom is left for the exit label: a 320 px screen with an 18 px
        // font gives lines of 20 px and (320 - 20) / 20 = 15 visible titles.
        final int visible = (this.getHeight() - lineHeight) / lineHeight;
        if (this.selectedIndex < this.scrollOffset) {
            this.scrollOffset = this.selectedIndex;
        }
        else if (this.selectedIndex >= this.scrollOffset + visible) {
            // The window moves just far enough to show the selection on its last line: selecting
            // 16 with 15 visible sets scrollOffset to 2, showing titles 2..16.
            this.scrollOffset = this.selectedIndex - visible + 1;
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setFont(this.font);
        for (int i = this.scrollOffset; i < this.titles.length && i < this.scrollOffset + visible; ++i) {
            final int y = (i - this.scrollOffset) * lineHeight;
            if (i == this.selectedIndex) {
                // pulseIndex 0..10 gives a red of 105..255.
                graphics.setColor(105 + this.pulseIndex * 15, 0, 0);
                graphics.fillRect(0, y, this.getWidth(), lineHeight);
                // The title is white for blinkIndex 0..7 and yellow for 8..10.
                graphics.setColor(this.blinkIndex < 8 ? 0xffffff : 0xffff00);
            }
            else {
                graphics.setColor(255, 255, 255);
            }
            graphics.drawString(this.titles[i], 4, y + 1, 0);
        }
        final String exitLabel = this.canvas.language == 0 ? "Exit" : "Tho\u00e1t";
        graphics.setColor(255, 255, 0);
        graphics.drawString(exitLabel, this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected final void keyPressed(final int keyCode) {
        switch (KeyMapper.getInstance().mapKey(keyCode)) {
            case 221: {
                // Up from the first title wraps to the last, and down from the last wraps to the
                // first.
                this.selectedIndex = this.selectedIndex > 0 ? this.selectedIndex - 1 : this.titles.length - 1;
                break;
            }
            case 222: {
                this.selectedIndex = this.selectedIndex < this.titles.length - 1 ? this.selectedIndex + 1 : 0;
                break;
            }
            case 225: {
                new Thread(new SmsSender2(this.keyword + " " + this.codes[this.selectedIndex], this.number, null)).start();
                break;
            }
            case -201:
            case -202: {
                // The return skips the repaint below, since the menu is now shown.
                this.timer.cancel();
                Display.getDisplay(this.midlet).setCurrent(this.canvas);
                return;
            }
        }
        this.repaint();
    }
}
