import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs one MIDlet in this test JVM's headless emulator (one emulator per JVM: Surefire forks each
 * test class) and drives it as the device does, through the key codes MicroEmulator sends.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    static Object getUnchecked(final Object object, final String name) {
        try {
            return get(object, name);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private Emulator() {
    }

    static MIDlet start(final String midletClass, final int width, final int height) throws Exception {
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[]{"--resizableDevice", String.valueOf(width), String.valueOf(height), "--rms", "memory", "--appclassloader", "system", midletClass});
            }
        });
        thread.setDaemon(true);
        thread.start();
        waitFor(new Condition() {
            public boolean holds() {
                // Display.getDisplay makes a display for a midlet that has none yet: asking before
                // the midlet's own startApp does would leave its screens on a second display
                final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                return midlet != null && MIDletBridge.getMIDletContext(midlet) != null
                        && MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() != null && current(midlet) != null;
            }
        });
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Starts GameMIDlet, ends the splash with the fire key and returns the menu. */
    static MainCanvas startGameToMenu(final int width, final int height) throws Exception {
        final MIDlet midlet = start("GameMIDlet", width, height);
        assertTrue(current(midlet) instanceof SplashCanvas);
        press(current(midlet), FIRE);
        final MainCanvas menu = (MainCanvas) waitForScreen(midlet, MainCanvas.class);
        // the menu's keys need the item list that its first paint picks
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return get(menu, "currentItems") != null;
            }
        });
        return menu;
    }

    static Displayable current(final MIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    static Displayable waitForScreen(final MIDlet midlet, final Class type) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return type.isInstance(current(midlet));
            }
        });
        return current(midlet);
    }

    static void waitFor(final Condition condition) throws Exception {
        final long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void press(final Displayable canvas, final int key) throws Exception {
        key(canvas, "keyPressed", key);
    }

    static void release(final Displayable canvas, final int key) throws Exception {
        key(canvas, "keyReleased", key);
    }

    /** Moves the menu's selection down to the item, then presses fire. */
    static void choose(final MainCanvas menu, final int item) throws Exception {
        while (((Integer) get(menu, "selectedIndex")).intValue() != item) {
            press(menu, DOWN);
        }
        press(menu, FIRE);
    }

    private static void key(final Displayable canvas, final String method, final int key) throws Exception {
        final Method handler = canvas.getClass().getDeclaredMethod(method, int.class);
        handler.setAccessible(true);
        handler.invoke(canvas, key);
    }

    /** the int a record holds big-endian in its first four bytes, as the game saves it */
    static int readInt(final String store, final int record) throws Exception {
        final byte[] bytes = RecordStore.openRecordStore(store, false).getRecord(record);
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
    }

    static Object get(final Object object, final String name) throws Exception {
        return field(object, name).get(object);
    }

    static void set(final Object object, final String name, final Object value) throws Exception {
        field(object, name).set(object, value);
    }

    static void set(final Object object, final Class type, final String name, final int value) throws Exception {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(object, value);
    }

    static void invoke(final Object object, final String name) throws Exception {
        final Method method = object.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(object);
    }

    private static Field field(final Object object, final String name) throws Exception {
        final Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
