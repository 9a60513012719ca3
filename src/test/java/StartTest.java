/*
 * Starts the game to its menu at 240x320 and reads the selected item as the first string drawn in
 * 0xff0000. Selection wraps both ways, and FIRE on the last item, the exit, ends the MIDlet.
 */
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class StartTest {

    private static String selectedItem(final MainCanvas menu) throws Exception {
        return (String) RecordingGraphics.paint(menu).textsIn(0xff0000).elementAt(0);
    }

    @Test
    public void fireEndsTheSplashTheMenuWrapsBothWaysAndExitEndsTheMidlet() throws Exception {
        final MainCanvas menu = Emulator.startGameToMenu(240, 320);
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertNotNull(((GameMIDlet) midlet).towerImage);
        assertEquals("V\u00e1n m\u1edbi", selectedItem(menu));
        Emulator.press(menu, Emulator.UP);
        assertEquals("Tho\u00e1t", selectedItem(menu));
        Emulator.press(menu, Emulator.DOWN);
        assertEquals("V\u00e1n m\u1edbi", selectedItem(menu));
        // UP from item 0 reached the last item, and ten DOWN presses from item 0 land on it too,
        // so the menu has eleven items.
        for (int i = 0; i < 10; ++i) {
            Emulator.press(menu, Emulator.DOWN);
        }
        assertEquals("Tho\u00e1t", selectedItem(menu));
        // Only five strings are drawn, so the menu shows a window of five items.
        assertEquals(5, RecordingGraphics.paint(menu).texts.size());

        Emulator.press(menu, Emulator.FIRE);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
