/*
 * Starts HelloMIDlet in the emulator at 240x320 and checks that its current screen is a form
 * titled Welcome, with the greeting as its first item. It then fires the exit command and expects
 * the MIDlet to have lost its context.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import hello.HelloMIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class HelloTest {

    @Test
    public void showsItsFormAndItsExitCommandEndsIt() throws Exception {
        final HelloMIDlet midlet = (HelloMIDlet) Emulator.start("hello.HelloMIDlet", 240, 320);
        final Form form = (Form) Emulator.current(midlet);
        assertEquals("Welcome", form.getTitle());
        assertEquals("Hello, World!", ((StringItem) form.get(0)).getText());
        midlet.commandAction(midlet.getExitCommand(), form);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
