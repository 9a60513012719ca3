/*
 * Starts the game to its menu once for the class and plugs an "sms" connector of its own, built
 * from dynamic proxies, into the emulator's connection factory, so each message the game sends is
 * recorded in SENT instead of going out. One test opens three item lists from the menu, orders an
 * entry from the first and leaves each list by a soft key. The other test buys money and polls the
 * "money" store for the result. Both tests share the one menu and MIDlet started in startWithSms.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

import static org.junit.Assert.assertTrue;

/** With an "sms" connection of the test's own, so that orders go out (the paid case). */
public class ItemListTest {

    /**
     * Each message sent is kept as the URL its connection was opened with, a space and the payload
     * text; the tests poll this with waitFor until an expected entry appears.
     */
    private static final Vector SENT = new Vector();
    private static MainCanvas menu;
    private static MIDlet midlet;

    /**
     * The result implements only the given interface, and every call on it goes to the handler; it
     * is used for the connector, each connection and each message.
     */
    private static Object proxy(final Class type, final InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }

    /** Records each message sent as "address text". */
    @BeforeClass
    public static void startWithSms() throws Exception {
        menu = Emulator.startGameToMenu(240, 320);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Each open of an "sms" URL gives a new MessageConnection proxy, and url holds that open
        // call's arguments, so url[0] is the URL kept in each record.
        ImplFactory.registerGCF("sms", proxy(ConnectorDelegate.class, new InvocationHandler() {
            public Object invoke(final Object connector, final Method open, final Object[] url) {
                return proxy(MessageConnection.class, new InvocationHandler() {
                    public Object invoke(final Object connection, final Method method, final Object[] args) throws Exception {
                        // newMessage gives a TextMessage backed by its own one-element payload
                        // slot; setPayloadText fills it and every call returns it, so
                        // getPayloadText reads back what was set, or null before that.
                        if (method.getName().equals("newMessage")) {
                            final String[] payload = new String[1];
                            return proxy(TextMessage.class, new InvocationHandler() {
                                public Object invoke(final Object message, final Method method, final Object[] args) {
                                    if (method.getName().equals("setPayloadText")) {
                                        payload[0] = (String) args[0];
                                    }
                                    return payload[0];
                                }
                            });
                        }
                        // Only send has an effect on the connection: it appends the URL and
                        // payload text to SENT.
                        if (method.getName().equals("send")) {
                            SENT.addElement(url[0] + " " + ((TextMessage) args[0]).getPayloadText());
                        }
                        return null;
                    }
                });
            }
        }));
    }

    /**
     * Paints the current screen into a RecordingGraphics, so the check sees only the entries the
     * list draws on its visible page.
     */
    private static boolean listShows(final String title) throws Exception {
        return RecordingGraphics.paint(Emulator.current(midlet)).texts.contains(title);
    }

    @Test
    public void eachListOpensScrollsOrdersTheSelectedCodeAndReturns() throws Exception {
        // Item 3 opens a list whose first page shows entry 1 but not entry 50, and UP from the top
        // wraps to entry 50.
        Emulator.choose(menu, 3);
        final ItemListCanvas list = (ItemListCanvas) Emulator.waitForScreen(midlet, ItemListCanvas.class);
        assertTrue(listShows("1. Audition") && !listShows("50. Pacman"));
        Emulator.press(list, Emulator.UP);
        assertTrue(listShows("50. Pacman") && !listShows("1. Audition"));
        // Two DOWN presses move on from the last entry and FIRE orders the selection; the wait
        // holds until the fake connection has recorded that order.
        Emulator.press(list, Emulator.DOWN);
        Emulator.press(list, Emulator.DOWN);
        Emulator.press(list, Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return SENT.contains("sms://8733 BM7 Pikachu");
            }
        });
        // The menu after leaving must be the very MainCanvas instance started in startWithSms, not
        // a new one.
        Emulator.press(list, Emulator.LEFT_SOFT);
        assertTrue(Emulator.waitForScreen(midlet, MainCanvas.class) == menu);

        // Items 4 and 5 open more lists, each checked only by its first entry and left with
        // RIGHT_SOFT, so either soft key returns from a list.
        Emulator.choose(menu, 4);
        Emulator.waitForScreen(midlet, ItemListCanvas.class);
        assertTrue(listShows("1. Cute"));
        Emulator.press(Emulator.current(midlet), Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(midlet, MainCanvas.class);
        Emulator.choose(menu, 5);
        Emulator.waitForScreen(midlet, ItemListCanvas.class);
        assertTrue(listShows("1. Nh\u1ea1c ch\u1ebf 5"));
        Emulator.press(Emulator.current(midlet), Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(midlet, MainCanvas.class);
    }

    /**
     * Reads the int in record 1 of the "money" store; any exception gives -1, so the waits keep
     * polling instead of failing.
     */
    static int money() {
        try {
            return Emulator.readInt("money", 1);
        }
        catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Item 2 must send its order and leave 50 in the store; FIRE on the menu must then add 500
     * more, for a total of 550.
     */
    @Test
    public void paidAdd500Adds50ThenFiveHundredMore() throws Exception {
        Emulator.choose(menu, 2);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return SENT.contains("sms://6711 SMS_KEYWORD") && money() == 50;
            }
        });
        Emulator.press(menu, Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return money() == 550;
            }
        });
    }
}
