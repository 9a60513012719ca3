/*
 * Checks saving and continuing. Menu item 1 does nothing without a save and leaves the menu on
 * screen. A new game given a score, bullets and money saves them to the "db" and "money" stores
 * when RIGHT_SOFT leaves it. Item 1 then opens a new game screen with the score and bullets
 * restored.
 */
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SaveTest {

    @Test
    public void continueNeedsASaveLeavingSavesAndContinueLoadsIt() throws Exception {
        final MainCanvas menu = Emulator.startGameToMenu(240, 320);
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Emulator.choose(menu, 1);
        // The pause gives any screen change time to happen before checking that none did.
        Thread.sleep(300);
        assertTrue(Emulator.current(midlet) == menu);

        Emulator.press(menu, Emulator.UP);
        Emulator.choose(menu, 0);
        final ExitHandler game = (ExitHandler) Emulator.waitForScreen(midlet, ExitHandler.class);
        game.score = 4321;
        Emulator.set(game, "bullets", new Integer(17));
        Emulator.set(game, "money", new Integer(150));
        Emulator.press(game, Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(midlet, MainCanvas.class);
        // The score is read from record 1 of "db", bullets from record 2, and money from record 1
        // of "money".
        assertEquals(4321, Emulator.readInt("db", 1));
        assertEquals(17, Emulator.readInt("db", 2));
        assertEquals(150, Emulator.readInt("money", 1));

        Emulator.choose(menu, 1);
        final ExitHandler continued = (ExitHandler) Emulator.waitForScreen(midlet, ExitHandler.class);
        assertTrue(continued != game);
        assertEquals(4321, continued.score);
        assertEquals(17, ((Integer) Emulator.get(continued, "bullets")).intValue());
        Emulator.press(continued, Emulator.RIGHT_SOFT);
    }
}
