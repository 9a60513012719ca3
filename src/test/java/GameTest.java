/*
 * Drives the game in the headless emulator on a 240 by 320 screen, so GameMIDlet loads its 240
 * images. startMenu runs once for the class, so every test shares one midlet and one menu; each
 * test that opens a game through the menu leaves it with the right soft key so the next can start
 * from the menu. Private fields are read and set by reflection through Emulator.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GameTest {

    private static MainCanvas menu;
    private static MIDlet midlet;

    @BeforeClass
    public static void startMenu() throws Exception {
        menu = Emulator.startGameToMenu(240, 320);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    private static ExitHandler newGame() throws Exception {
        // Item 0 of the menu is expected to open a game screen, which is waited for before it is
        // returned.
        Emulator.choose(menu, 0);
        return (ExitHandler) Emulator.waitForScreen(midlet, ExitHandler.class);
    }

    /**
     * Holding the key 300 ms after the frame is reached and then checking it again shows that the
     * cannon stops at the first and last frame instead of passing them.
     */
    private static void holdUntilFrame(final ExitHandler game, final int key, final int frame) throws Exception {
        final Launcher cannon = (Launcher) Emulator.get(game, "cannon");
        Emulator.press(game, key);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return cannon.getFrame() == frame;
            }
        });
        Thread.sleep(300);
        Emulator.release(game, key);
        assertEquals(frame, cannon.getFrame());
    }

    @Test
    public void newGameTurnsFiresScoresAHitAndRisesALevel() throws Exception {
        final ExitHandler game = newGame();
        // the screen shows the buffer that the game loop draws
        assertEquals(1, RecordingGraphics.paint(game).images);
        holdUntilFrame(game, Emulator.LEFT, 0);
        holdUntilFrame(game, Emulator.RIGHT, 7);

        final Launcher cannon = (Launcher) Emulator.get(game, "cannon");
        final SpriteUnit bird = (SpriteUnit) ((Vector) Emulator.get(game, "enemySet")).elementAt(0);
        Emulator.press(game, Emulator.FIRE);
        Thread.sleep(200);
        Emulator.release(game, Emulator.FIRE);
        // held in front of the muzzle until the shot meets it
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // The bird is put back in front of the muzzle on every 20 ms poll, so the shot
                // meets it whatever the bird's own motion.
                bird.setPosition(cannon.getX() + cannon.getWidth(), cannon.getY() + cannon.getHeight() / 2 - 8);
                return game.score > 0;
            }
        });
        // One hit is worth 200 points, and the one shot leaves 29 bullets.
        assertEquals(200, game.score);
        assertEquals(29, ((Integer) Emulator.get(game, "bullets")).intValue());

        // past 3000 points the next shot raises the level and adds two enemies
        game.score = 3001;
        // The first shot must end before fire is pressed again, so that this press fires the shot
        // that raises the level.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !((Boolean) Emulator.getUnchecked(game, "shotInFlight")).booleanValue();
            }
        });
        Emulator.press(game, Emulator.FIRE);
        Thread.sleep(100);
        Emulator.release(game, Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) Emulator.get(game, "level")).intValue() == 1 && ((Vector) Emulator.get(game, "enemySet")).size() == 5;
            }
        });
        // The right soft key leaves the game for the menu, which later tests start from.
        Emulator.press(game, Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(midlet, MainCanvas.class);
    }

    /** Runs one frame of the loop on this thread: with the shop open the loop stops after it. */
    private static void oneFrame(final ExitHandler game) throws Exception {
        Emulator.set(game, "shopOpen", Boolean.TRUE);
        Emulator.set(game, "running", Boolean.TRUE);
        // Because run() is called on the test thread, the loop's flags and thread field are set by
        // hand before each call.
        Emulator.set(game, "mainGameThread", Thread.currentThread());
        game.run();
    }

    @Test
    public void aShotFiredAfterTheFirstFrameIsDrawnInFrontOfTheBackground() throws Exception {
        // Built and set up directly, with no start() as in showGame, so the game moves only when
        // oneFrame runs it.
        final ExitHandler game = new ExitHandler((GameMIDlet) midlet);
        game.newGame();
        oneFrame(game);
        ((Launcher) Emulator.get(game, "cannon")).setFired(true);
        oneFrame(game);
        final Sprite shot = (Sprite) ((Vector) Emulator.get(game, "firedBullets")).elementAt(0);
        // The layers are painted into an off-screen image and the pixel at the shot's centre is
        // compared with the bullet image's first pixel, which the assert expects to see there.
        final Image screen = Image.createImage(game.getWidth(), game.getHeight());
        ((LayerManager) Emulator.get(game, "mgr")).paint(screen.getGraphics(), 0, 0);
        final int[] drawn = new int[1];
        final int[] bullet = new int[1];
        screen.getRGB(drawn, 0, 1, shot.getX() + shot.getWidth() / 2, shot.getY() + shot.getHeight() / 2, 1, 1);
        ((GameMIDlet) midlet).bulletImage.getRGB(bullet, 0, 1, 0, 0, 1, 1);
        assertEquals(bullet[0], drawn[0]);
    }

    @Test
    public void theShopClosedWhileTheLevelUpTextShowsLeavesOneGameLoop() throws Exception {
        final ExitHandler game = newGame();
        // the loop does not stop for the shop while the level-up text rises
        Emulator.set(game, "levelUpOffset", new Integer(2));
        Emulator.set(game, "showLevelUp", Boolean.TRUE);
        // The first left soft key opens the shop and the second closes it, while the level-up text
        // is still rising.
        Emulator.press(game, Emulator.LEFT_SOFT);
        Emulator.press(game, Emulator.LEFT_SOFT);
        Thread.sleep(1500);
        int loops = 0;
        // Every live thread's stack is searched for ExitHandler.run, and exactly one such frame
        // must remain after the shop closes.
        final Object[] traces = Thread.getAllStackTraces().values().toArray();
        for (int i = 0; i < traces.length; ++i) {
            final StackTraceElement[] trace = (StackTraceElement[]) traces[i];
            for (int j = 0; j < trace.length; ++j) {
                if (trace[j].getClassName().equals("ExitHandler") && trace[j].getMethodName().equals("run")) {
                    ++loops;
                }
            }
        }
        assertEquals(1, loops);
        Emulator.press(game, Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(midlet, MainCanvas.class);
    }

    @Test
    public void aDestroyedTowerEndsInTheScoreFormWhoseOkReturnsToTheMenu() throws Exception {
        final ExitHandler game = newGame();
        final Sprite tower = (Sprite) Emulator.get(game, "tower");
        tower.setFrame(8);
        // a bird two px right of its drop point, over the tower: its bomb is the last hit
        ((Sprite) ((Vector) Emulator.get(game, "enemySet")).elementAt(0)).setPosition(10, tower.getY() - 30);

        // No key is pressed: the game ends by itself and the form is waited for.
        final Form form = (Form) Emulator.waitForScreen(midlet, NameEntryForm.class);
        assertEquals("\u0110i\u1ec3m c\u1ee7a b\u1ea1n", form.getTitle());
        assertEquals(String.valueOf(game.score), ((StringItem) form.get(0)).getText());
        assertTrue(form.get(1) instanceof TextField);
        final Command ok = (Command) Emulator.get(form, "okCommand");
        ((NameEntryForm) form).commandAction(ok, form);
        // The identity check shows that OK returns to the same MainCanvas the test started with,
        // which showMenu keeps.
        assertTrue(Emulator.waitForScreen(midlet, MainCanvas.class) == menu);
    }
}
