import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The player's cannon on top of the tower. Its frame (0..7) is the aim: run() reads the path of
 * each shot from angleTable and rangeTable at that frame, with a path height of
 * angle * x / 100 - x * x * 50000 / (energy * energy * range).
 */
public final class Launcher extends Sprite {

    /** bullet frame size per screen type: 1 is 240 wide, 2 is 176 and 3 is 128 */
    private static final int[] BULLET_SIZES = new int[]{8, 6, 4};

    /** Rise of each frame's path, steeper for higher frames. */
    public int[] angleTable;
    /**
     * Range of each frame's path. Every path turns down at x = energy * energy * 800000 / 10^7
     * (580000 for the small cannon), so a full charge carries the shot across the screen.
     */
    public int[] rangeTable;
    private boolean fired;

    public Launcher(final Image image, final int frameWidth, final int frameHeight) {
        super(image, frameWidth, frameHeight);
        // The small cannon stands lower on its smaller screens, so its paths rise less and turn
        // down sooner. A bullet rises a quarter of its path's height, and the top aim at full
        // charge stays on the screen.
        final int step = frameWidth >= 64 ? 180 : 140;
        final int reach = frameWidth >= 64 ? 800000 : 580000;
        this.angleTable = new int[8];
        this.rangeTable = new int[8];
        for (int i = 0; i < 8; ++i) {
            this.angleTable[i] = (i + 1) * step;
            this.rangeTable[i] = reach / this.angleTable[i];
        }
        this.fired = false;
    }

    /** Turns the cannon one frame left (-1) or right (+1), stopping at the first and last. */
    public final void advanceFrame(final int step) {
        final int frame = this.getFrame() + step;
        if (frame >= 0 && frame < this.getFrameSequenceLength()) {
            this.setFrame(frame);
        }
    }

    public final void setFired(final boolean fired) {
        this.fired = fired;
    }

    public final boolean getFired() {
        return this.fired;
    }

    /**
     * Makes a bullet at the muzzle, on the cannon's right side, and places the marker a little
     * ahead of it along the aim.
     */
    public final PlayerSprite spawnProjectile(final Image bulletImage, final Sprite marker, final int screenType) {
        final int size = BULLET_SIZES[screenType - 1];
        final PlayerSprite bullet = new PlayerSprite(bulletImage, size, size);
        final int x = this.getX() + this.getWidth() - size;
        final int y = this.getY() + (this.getHeight() - size) / 2;
        bullet.setPosition(x, y);
        marker.setPosition(x + 20, y - this.angleTable[this.getFrame()] / 20 - marker.getHeight() / 2);
        bullet.setTarget(marker);
        return bullet;
    }
}
