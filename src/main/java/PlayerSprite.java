/*
 * A sprite whose collision check scores hits against a list of SpriteUnit objects: it updates its
 * own score, energy and stun and boss flags, gives each hit unit a frame sequence to play, and
 * deactivates that unit. Speed, aim frame, energy and score are public fields that other code
 * reads and sets; fired, done and target are held only through their accessors.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PlayerSprite extends Sprite {

    private Sprite target;
    /**
     * Starts at 2 and 0; both are copied onto a hit unit's hitSpeed fields, and a type 2 or 5 hit
     * resets speedX to 2.
     */
    public int speedX;
    public int speedY;
    private boolean fired;
    private boolean stunned;
    private boolean boss;
    private boolean done;
    /**
     * Starts at -1; a value of 0 or 1 raises a regular or type 2 kill from 200 to 230 points.
     */
    public int aimFrame;
    public int energy;
    public int score;
    /** the path height at this bullet's previous step */
    public int lastHeight;
    /**
     * These sequences are handed to the hit unit, so they index frames of that unit's image, not
     * this sprite's.
     */
    private int[] shotFrames;
    private int[] stunFrames;
    private int[] dyingFrames;
    private int[] deathFrames;
    private int[] bigFrames;
    private int[] smokeFrames;

    public PlayerSprite(final Image image, final int frameWidth, final int frameHeight) {
        super(image, frameWidth, frameHeight);
        this.shotFrames = new int[]{4, 5, 5, 5, 6, 6, 6};
        this.stunFrames = new int[]{4, 5, 6, 7};
        this.dyingFrames = new int[]{8, 9};
        this.deathFrames = new int[]{12, 13, 13, 13, 14, 14, 14};
        this.bigFrames = new int[]{9, 10, 11, 12, 13, 14, 15, 13, 14, 15, 13, 14, 15};
        this.smokeFrames = new int[]{5, 6, 7, 6, 7, 8, 9};
        this.speedX = 2;
        this.speedY = 0;
        this.fired = false;
        this.aimFrame = -1;
        this.stunned = false;
        this.boss = false;
        this.done = false;
        this.energy = 0;
    }

    public final void setTarget(final Sprite target) {
        this.target = target;
    }

    public final void setFired(final boolean value) {
        this.fired = value;
    }

    public final boolean isFired() {
        return this.fired;
    }

    public final void setDone(final boolean value) {
        this.done = value;
    }

    public final boolean isDone() {
        return this.done;
    }

    /**
     * For each active unit this sprite overlaps, checked with rectangle collision, it copies the
     * speed and then branches on the unit's type; units of types other than 1 to 7 get only the
     * speed copy.
     */
    public final void checkCollisions(final Vector vector) {
        for (int i = 0; i < vector.size(); ++i) {
            final SpriteUnit spriteUnit = (SpriteUnit) vector.elementAt(i);
            if (spriteUnit.getActive() && this.collidesWith(spriteUnit, false) && spriteUnit.getActive()) {
                spriteUnit.hitSpeedX = this.speedX;
                spriteUnit.hitSpeedY = this.speedY;
                if (spriteUnit.getType() == 1 || spriteUnit.getType() == 3 || spriteUnit.getType() == 4) {
                    if (this.aimFrame == 0 || this.aimFrame == 1) {
                        this.score += 230;
                    }
                    else {
                        this.score += 200;
                    }
                    // Energy changes only while below 50: it drops by one and is clamped at 0, so
                    // for example 0 stays 0.
                    if (this.energy < 50) {
                        --this.energy;
                        if (this.energy < 0) {
                            this.energy = 0;
                        }
                    }
                    spriteUnit.setFrameSequence(this.shotFrames);
                    spriteUnit.setActive(false);
                }
                // Type 2 takes several hits, e.g. with hitsLeft 2 the first hit leaves 1 and stuns
                // and drains 2 energy, and the next leaves 0 and scores.
                if (spriteUnit.getType() == 2) {
                    --spriteUnit.hitsLeft;
                    if (spriteUnit.hitsLeft == 1) {
                        this.speedX = 2;
                        this.energy -= 2;
                        this.stunned = true;
                        spriteUnit.setFrameSequence(this.stunFrames);
                    }
                    if (spriteUnit.hitsLeft == 0) {
                        this.stunned = false;
                        if (this.aimFrame == 0 || this.aimFrame == 1) {
                            this.score += 230;
                        }
                        else {
                            this.score += 200;
                        }
                        spriteUnit.setFrameSequence(this.deathFrames);
                    }
                    // The unit is deactivated on every hit, whether or not hitsLeft reached zero.
                    spriteUnit.setActive(false);
                }
                else if (spriteUnit.getType() == 5) {
                    this.boss = true;
                    this.speedX = 2;
                    // A type 5 hit sets the boss flag and pushes the unit 20 pixels right; it
                    // switches to the stun frames at 3 hits left and scores 300 at 0.
                    spriteUnit.move(20, 0);
                    --spriteUnit.hitsLeft;
                    if (spriteUnit.hitsLeft == 3) {
                        spriteUnit.setFrameSequence(this.stunFrames);
                        spriteUnit.setFrame(0);
                    }
                    if (spriteUnit.hitsLeft == 0) {
                        this.score += 300;
                        spriteUnit.setFrameSequence(this.dyingFrames);
                    }
                    spriteUnit.setActive(false);
                }
                else if (spriteUnit.getType() == 6) {
                    this.score += 1000;
                    if (this.energy < 50) {
                        --this.energy;
                        if (this.energy < 0) {
                            this.energy = 0;
                        }
                    }
                    spriteUnit.setFrameSequence(this.bigFrames);
                    spriteUnit.setActive(false);
                }
                else {
                    if (spriteUnit.getType() != 7) {
                        continue;
                    }
                    this.score += 1000;
                    if (this.energy < 50) {
                        --this.energy;
                        if (this.energy < 0) {
                            this.energy = 0;
                        }
                    }
                    spriteUnit.setFrameSequence(this.smokeFrames);
                    spriteUnit.setActive(false);
                }
            }
        }
    }

    public final boolean isStunned() {
        return this.stunned;
    }

    public final boolean isBoss() {
        return this.boss;
    }

    public final Sprite getTarget() {
        return this.target;
    }

}
