/*
 * Holds the checks that each ScreenN subclass runs, with only the width and height passed to the
 * constructor changing. The first test builds an ExitHandler directly, checks its sprite fields by
 * name and hits each enemy with a bullet until it falls. The second plays a real game from the
 * menu: it pauses, buys each shop item, fires the cannon's highest shot with no enemies about, and
 * follows the shots until they are gone. Fields and methods are read, written and called through
 * Emulator by their names.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** What differs by screen size: the image sheets, the shop's images and the shots' arcs. */
public abstract class ScreenTest {

    /**
     * JUnit makes a new instance for each test method, so these static fields keep the game
     * started by the first constructor, and later instances reuse that menu and MIDlet.
     */
    private static MainCanvas menu;
    private static MIDlet midlet;
    private final int width;

    ScreenTest(final int width, final int height) throws Exception {
        this.width = width;
        if (menu == null) {
            menu = Emulator.startGameToMenu(width, height);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
    }

    @Test
    public void everyEnemyTakesItsHitsOnItsSheet() throws Exception {
        final ExitHandler game = new ExitHandler((GameMIDlet) midlet);
        game.newGame();
        // Wider than 128, the boss and react sprites must also be loaded; at 128 and below, only
        // the others are checked.
        final String[] sprites = this.width > 128
                ? new String[]{"cannon", "bg", "wall", "explosion", "bossSprite", "reactSprite", "dollarSprite", "ammoDrop", "repairDrop", "targetMarker", "shopIcon", "bomb"}
                : new String[]{"cannon", "bg", "wall", "explosion", "dollarSprite", "ammoDrop", "repairDrop", "targetMarker", "shopIcon", "bomb"};
        for (int i = 0; i < sprites.length; ++i) {
            assertNotNull(sprites[i], Emulator.get(game, sprites[i]));
        }
        final Vector enemies = (Vector) Emulator.get(game, "enemySet");
        // enemyStart and enemyLimit are static, so they are set with a null target; with 3 and 17
        // set, setUpEnemies must fill enemySet with exactly 17 enemies.
        Emulator.set(null, ExitHandler.class, "enemyStart", 3);
        Emulator.set(null, ExitHandler.class, "enemyLimit", 17);
        Emulator.invoke(game, "setUpEnemies");
        assertEquals(17, enemies.size());

        // hits to bring each type down, and its points; type 7 is the boss up to 128 wide
        final int[] hits = {0, 1, 2, 1, 1, 4, 1, 1};
        final int[] points = {0, 200, 200, 200, 200, 300, 1000, 1000};
        final Image bulletImage = ((GameMIDlet) midlet).bulletImage;
        // A player sprite made from the MIDlet's bullet image acts as the shot; its score is reset
        // for each enemy, so it holds only that enemy's points.
        final PlayerSprite bullet = new PlayerSprite(bulletImage, bulletImage.getWidth(), bulletImage.getHeight());
        for (int i = 0; i < enemies.size(); ++i) {
            final SpriteUnit unit = (SpriteUnit) enemies.elementAt(i);
            final Vector one = new Vector();
            one.addElement(unit);
            int taken = 0;
            bullet.score = 0;
            // Each pass puts the shot on the enemy, re-activates the enemy and checks collisions
            // against a one-element list, so only this enemy can be hit. Passes are counted until
            // hitsLeft reaches 0; for example, type 5 must take 4 passes and give 300 points.
            do {
                bullet.setPosition(unit.getX(), unit.getY());
                unit.setActive(true);
                bullet.checkCollisions(one);
                ++taken;
            } while (unit.hitsLeft > 0);
            assertEquals("hits on type " + unit.getType(), hits[unit.getType()], taken);
            assertEquals("points for type " + unit.getType(), points[unit.getType()], bullet.score);
        }
    }

    @Test
    public void aGameBuysEveryShopItemAndItsHighestShotStaysOnScreen() throws Exception {
        // LEFT_SOFT pauses the game: the wait holds once the game thread field is null, and the
        // pause screen must draw Resume.
        Emulator.choose(menu, 0);
        final ExitHandler game = (ExitHandler) Emulator.waitForScreen(midlet, ExitHandler.class);
        Emulator.press(game, Emulator.LEFT_SOFT);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.get(game, "mainGameThread") == null;
            }
        });
        assertTrue(RecordingGraphics.paint(game).texts.contains("Resume"));
        // Four DOWN and FIRE presses buy each shop item in turn, and each purchase shows in a game
        // field.
        for (int item = 0; item < 4; ++item) {
            Emulator.press(game, Emulator.DOWN);
            Emulator.press(game, Emulator.FIRE);
        }
        assertEquals(10000, game.score);
        assertTrue(((Boolean) Emulator.get(game, "shieldActive")).booleanValue());
        assertTrue(((Boolean) Emulator.get(game, "upgradedTower")).booleanValue());
        assertEquals(20, ((Integer) Emulator.get(game, "bonusBullets")).intValue());
        assertEquals(0x800000, ((Integer) RecordingGraphics.paint(game).colors.lastElement()).intValue());
        // no enemy, now or after a level up, for the shot to meet
        ((Vector) Emulator.get(game, "enemySet")).removeAllElements();
        // LEFT_SOFT again resumes, and the game thread must be running.
        Emulator.set(game, "nextLevelScore", new Integer(Integer.MAX_VALUE));
        Emulator.press(game, Emulator.LEFT_SOFT);
        assertTrue(((Thread) Emulator.get(game, "mainGameThread")).isAlive());

        final Launcher cannon = (Launcher) Emulator.get(game, "cannon");
        // Holding RIGHT for a second turns the cannon to frame 7, the one the test treats as its
        // highest shot, and holding FIRE for 1.2 seconds fires.
        Emulator.press(game, Emulator.RIGHT);
        Thread.sleep(1000);
        Emulator.release(game, Emulator.RIGHT);
        assertEquals(7, cannon.getFrame());
        Emulator.press(game, Emulator.FIRE);
        Thread.sleep(1200);
        Emulator.release(game, Emulator.FIRE);
        final Vector shots = (Vector) Emulator.get(game, "firedBullets");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !shots.isEmpty();
            }
        });
        // The lowest y any shot reaches is polled every 5 ms until all shots are gone; the shots
        // must rise more than 20 pixels above the cannon without passing the top edge at y 0.
        int top = cannon.getY();
        while (!shots.isEmpty()) {
            for (int i = 0; i < shots.size(); ++i) {
                top = Math.min(top, ((Sprite) shots.elementAt(i)).getY());
            }
            Thread.sleep(5);
        }
        assertTrue("top " + top, top >= 0 && top < cannon.getY() - 20);
        Emulator.press(game, Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(midlet, MainCanvas.class);
    }
}
