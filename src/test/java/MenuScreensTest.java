/*
 * Drives the game's menu screens and reads each one by painting the menu into a RecordingGraphics,
 * then taking the strings drawn in one colour: 0xff0000 for the title or selected item, 0xffff00
 * for a label, 0xffffff for the body. Each sub-screen is painted through the menu itself, so the
 * menu's paint draws whichever screen is open. All three tests share the one menu started in
 * startMenu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** On a 128x160 screen, where the help text needs scrolling. */
public class MenuScreensTest {

    private static MainCanvas menu;

    @BeforeClass
    public static void startMenu() throws Exception {
        menu = Emulator.startGameToMenu(128, 160);
    }

    private static Vector shown(final int rgb) throws Exception {
        return RecordingGraphics.paint(menu).textsIn(rgb);
    }

    @Test
    public void helpScrollsWithinItsWrappedTextAndASoftKeyReturns() throws Exception {
        // Item 8 opens help; its title and label are checked, and its wrapped text must have more
        // lines than one page shows.
        Emulator.choose(menu, 8);
        assertEquals("H\u01b0\u1edbng d\u1eabn", shown(0xff0000).elementAt(0));
        assertEquals("Tho\u00e1t", shown(0xffff00).elementAt(0));
        assertTrue(HelpCanvas.lineCount > HelpCanvas.visibleLines);
        Emulator.press(menu, Emulator.UP);
        assertEquals(0, HelpCanvas.scrollLines);
        // Pressing DOWN lineCount + 1 times must always show a full page. Each line must fit
        // within the width minus 8 in the system face, bold, medium font, unless it has no space
        // to break at, and every line seen is kept.
        final Vector seen = new Vector();
        final Font font = Font.getFont(0, 1, 0);
        for (int i = 0; i <= HelpCanvas.lineCount; ++i) {
            final Vector lines = shown(0xffffff);
            assertEquals(HelpCanvas.visibleLines, lines.size());
            for (int j = 0; j < lines.size(); ++j) {
                final String line = (String) lines.elementAt(j);
                assertTrue(line, font.stringWidth(line) <= menu.getWidth() - 8 || line.indexOf(' ') < 0);
                seen.addElement(line);
            }
            Emulator.press(menu, Emulator.DOWN);
        }
        // Scrolling stops at the last full page: for example, 30 lines with 8 visible stop at 22.
        assertEquals(HelpCanvas.lineCount - HelpCanvas.visibleLines, HelpCanvas.scrollLines);
        assertTrue(seen.contains("I. Gi\u1edbi thi\u1ec7u"));
        assertTrue(seen.contains("II. \u0110i\u1ec1u khi\u1ec3n"));
        // RIGHT_SOFT returns to the menu, which again shows five items, four in 0xffffff and the
        // selected one in 0xff0000.
        Emulator.press(menu, Emulator.RIGHT_SOFT);
        assertEquals("H\u01b0\u1edbng d\u1eabn", shown(0xff0000).elementAt(0));
        assertEquals(5, shown(0xffffff).size() + 1);
    }

    /**
     * Item 9 shows 0 while the "db" store has no record; after an 8-byte record is added, it must
     * show 4321 when reopened, so the screen reads the store each time it opens.
     */
    @Test
    public void highScoreShowsTheSavedScore() throws Exception {
        Emulator.choose(menu, 9);
        assertEquals("\u0110i\u1ec3m cao", shown(0xff0000).elementAt(0));
        assertEquals("0", shown(0xffffff).elementAt(0));
        Emulator.press(menu, Emulator.LEFT_SOFT);

        final RecordStore store = RecordStore.openRecordStore("db", true);
        store.addRecord(new byte[]{0, 0, 0x10, (byte) 0xE1, 0, 0, 0, 0}, 0, 8);
        Emulator.choose(menu, 9);
        assertEquals("4321", shown(0xffffff).elementAt(0));
        Emulator.press(menu, Emulator.LEFT_SOFT);
    }

    /**
     * Item 6 toggles sound, and FIRE changes its text. Item 7 switches the language, after which
     * the menu, help and score screens show English texts. From item 9, two UP presses return to
     * item 7, and FIRE there changes its text to English.
     */
    @Test
    public void soundAndLanguageItemsToggleTheirTexts() throws Exception {
        Emulator.choose(menu, 6);
        assertEquals("T\u1eaft \u00e2m thanh", shown(0xff0000).elementAt(0));
        Emulator.press(menu, Emulator.FIRE);
        assertEquals("B\u1eadt \u00e2m thanh", shown(0xff0000).elementAt(0));

        Emulator.choose(menu, 7);
        final Vector items = shown(0xffffff);
        // The selected item is drawn in another colour, so it is appended after the four white
        // items to give the texts of all five visible items.
        items.addElement(shown(0xff0000).elementAt(0));
        assertEquals("[Other Game, Download Theme, Ringtone, Sound On, Ti\u1ebfng vi\u1ec7t]", items.toString());
        Emulator.choose(menu, 8);
        assertEquals("Help", shown(0xff0000).elementAt(0));
        assertEquals("Exit", shown(0xffff00).elementAt(0));
        Emulator.press(menu, Emulator.RIGHT_SOFT);
        Emulator.choose(menu, 9);
        assertEquals("SCORE", shown(0xff0000).elementAt(0));
        Emulator.press(menu, Emulator.RIGHT_SOFT);
        Emulator.press(menu, Emulator.UP);
        Emulator.press(menu, Emulator.UP);
        Emulator.press(menu, Emulator.FIRE);
        assertEquals("English", shown(0xff0000).elementAt(0));
    }
}
