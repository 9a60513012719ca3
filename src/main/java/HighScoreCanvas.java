import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The high score page, painted by MainCanvas while High Score is open. It shows the score of the
 * saved game and only reads its store.
 */
public final class HighScoreCanvas extends Canvas {

    static String scoreTitle;
    static String exitLabel;
    private final String storeName;
    private final Font font;

    public HighScoreCanvas(final String storeName) {
        this.storeName = storeName;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.setFullScreenMode(true);
    }

    protected final void paint(final Graphics graphics) {
        final String score = String.valueOf(this.readScore());
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setFont(this.font);
        graphics.setColor(255, 0, 0);
        graphics.drawString(HighScoreCanvas.scoreTitle, (this.getWidth() - this.font.stringWidth(HighScoreCanvas.scoreTitle)) / 2, this.getHeight() / 3, 0);
        graphics.setColor(255, 255, 255);
        graphics.drawString(score, (this.getWidth() - this.font.stringWidth(score)) / 2, this.getHeight() / 2, 0);
        graphics.setColor(255, 255, 0);
        graphics.drawString(HighScoreCanvas.exitLabel, this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** Record 1 holds the score big-endian in its first four bytes; no store or record gives 0. */
    private int readScore() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(this.storeName, false);
            if (store.getNumRecords() == 0) {
                return 0;
            }
            return ExitHandler.readIntFromByteArray(store.getRecord(1));
        }
        catch (Exception ex) {
            return 0;
        }
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (Exception ex) {}
        }
    }
}
