import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One enemy: birds (types 1, 2 and 3), a plane (4), a heavy bird (5) and the boss plane (6, or 7
 * on a screen up to 128 wide). ExitHandler moves it through the public fields and PlayerSprite
 * hits it.
 */
public final class SpriteUnit extends Sprite {

    /** the hitting bullet's speedX */
    public int hitSpeedX;
    /** the hitting bullet's speedY */
    public int hitSpeedY;
    /** hits left before it falls: 2 for type 2, 4 for type 5 */
    public int hitsLeft;
    /** flying height; types 3 and 5 bob from it up to 30 and 50 px above */
    public int baseY;
    /** step of the bob: 2 for type 3, 5 for type 5 */
    public int speed;
    /**
     * Step to the left each frame. It divides the way from the start x (the screen width, or the
     * width less the unit's) to the x at which the unit drops its bomb.
     */
    public int stepX;
    /** rise each frame of a kamikaze type 2, and of a falling unit hit with energy 50 and up */
    public int climb;
    /** drift to the right of a kamikaze type 2, on top of 3 px */
    public int driftX;
    /** set once a shot-down unit's dollar animation has played */
    public boolean locked;
    /** cleared when a shot-down unit's animation reaches its last frame */
    public boolean enabled;
    /** counts the dollar's frames on a screen up to 128 wide */
    public int followerTicks;
    private final int type;
    private boolean active;
    private boolean bombFalling;
    private Sprite bomb;
    private Sprite follower;

    public SpriteUnit(final Image image, final int frameWidth, final int frameHeight, final int type) {
        super(image, frameWidth, frameHeight);
        this.type = type;
        this.active = true;
        this.bombFalling = false;
        this.enabled = true;
        this.locked = false;
        this.followerTicks = 0;
        this.climb = 3;
        this.driftX = 1;
        this.stepX = 2;
        if (type == 2) {
            this.hitsLeft = 2;
        }
        else if (type == 3) {
            this.speed = 2;
            // the turns of the bob add a step of 1, so only steps of 1 meet the drop x
            this.stepX = 1;
        }
        else if (type == 4) {
            this.stepX = 4;
        }
        else if (type == 5) {
            this.hitsLeft = 4;
            this.speed = 5;
        }
        // the flying loops: bossFrames for type 6, smallBossFrames for type 7, flyFrames otherwise
        if (type == 6) {
            this.setFrameSequence(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8});
        }
        else if (type == 7) {
            this.setFrameSequence(new int[]{0, 1, 2, 3, 4});
        }
        else {
            this.setFrameSequence(new int[]{0, 1, 2, 3});
        }
    }

    public final int getType() {
        return this.type;
    }

    public final boolean getActive() {
        return this.active;
    }

    public final void setActive(final boolean active) {
        this.active = active;
    }

    public final boolean isBombFalling() {
        return this.bombFalling;
    }

    public final void setBombFalling(final boolean bombFalling) {
        this.bombFalling = bombFalling;
    }

    /** Makes the sprite this unit's bomb and places it under the unit, from where it falls. */
    public final void dropBomb(final Sprite sprite) {
        this.bomb = sprite;
        sprite.setPosition(this.getX() + (this.getWidth() - sprite.getWidth()) / 2, this.getY() + this.getHeight());
    }

    public final Sprite getBomb() {
        return this.bomb;
    }

    /** the dollar sprite that the unit shows when shot down, shared by every unit */
    public final void setFollower(final Sprite follower) {
        this.follower = follower;
    }

    public final Sprite getFollower() {
        return this.follower;
    }
}
