import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The help page, painted by MainCanvas while Help is open. MainCanvas sets the texts for its
 * language and scrolls the page through scrollLines, which it keeps within 0..lineCount -
 * visibleLines.
 */
public final class HelpCanvas extends Canvas {

    static String helpText;
    static String helpLabel;
    static String exitLabel;
    /** the first line shown */
    static int scrollLines;
    /** all lines of the wrapped text */
    static int lineCount;
    /** the lines that fit between the title and the exit label */
    static int visibleLines;
    private final Font font;
    /** the text and width that lines was wrapped from: it is wrapped again only when they change */
    private String wrappedText;
    private int wrappedWidth;
    private Vector lines;

    public HelpCanvas() {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.setFullScreenMode(true);
    }

    protected final void paint(final Graphics graphics) {
        final int lineHeight = this.font.getHeight();
        if (HelpCanvas.helpText != this.wrappedText || this.getWidth() != this.wrappedWidth) {
            this.lines = wrap(HelpCanvas.helpText, this.font, this.getWidth() - 8);
            this.wrappedText = HelpCanvas.helpText;
            this.wrappedWidth = this.getWidth();
        }
        HelpCanvas.lineCount = this.lines.size();
        HelpCanvas.visibleLines = (this.getHeight() - 2 * lineHeight - 4) / lineHeight;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setFont(this.font);
        graphics.setColor(255, 0, 0);
        graphics.drawString(HelpCanvas.helpLabel, (this.getWidth() - this.font.stringWidth(HelpCanvas.helpLabel)) / 2, 0, 0);
        graphics.setColor(255, 255, 255);
        for (int i = 0; i < HelpCanvas.visibleLines && HelpCanvas.scrollLines + i < HelpCanvas.lineCount; ++i) {
            graphics.drawString((String) this.lines.elementAt(HelpCanvas.scrollLines + i), 4, 2 + (i + 1) * lineHeight, 0);
        }
        graphics.setColor(255, 255, 0);
        graphics.drawString(HelpCanvas.exitLabel, this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** Breaks the text into lines no wider than width, between words, keeping its own breaks. */
    static Vector wrap(final String text, final Font font, final int width) {
        final Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int wordStart = start;
            while (wordStart < end) {
                int wordEnd = text.indexOf(' ', wordStart);
                if (wordEnd < 0 || wordEnd > end) {
                    wordEnd = end;
                }
                final String word = text.substring(wordStart, wordEnd);
                if (word.length() > 0) {
                    final String joined = line.length() == 0 ? word : line + " " + word;
                    if (line.length() > 0 && font.stringWidth(joined) > width) {
                        lines.addElement(line);
                        line = word;
                    }
                    else {
                        line = joined;
                    }
                }
                wordStart = wordEnd + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        return lines;
    }
}
