/*
 * A game runs on a MIDP GameCanvas: a cannon on a tower at the left edge fires arcing bullets at
 * enemies that enter from the right and drop bombs on the tower. newGame or levelLoad must run
 * before start, because they build the sprites through staging, reset or restore the counters,
 * stack wall, tower and cannon in the LayerManager and fill enemySet through setUpEnemies. Each
 * pass of run() turns held keys into aim and charge, steps bullets along a parabola while checking
 * hits, then moves, recycles or animates each enemy and its bomb before drawing the layers and the
 * HUD. Score thresholds raise the level, add enemy slots and schedule boss runs and supply drops,
 * while bomb hits advance the tower's damage frame until its collapse ends the game. The loop
 * thread, the key callbacks and paint share these fields without locks; only running and
 * mainGameThread are volatile.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Game screen and game loop in one class. run() moves and draws every layer on its own thread
 * about every 80 ms. Key callbacks set flags that the loop reads. paint() draws the shop overlay
 * while the shop is open, and the game's off-screen buffer otherwise. Progress and money persist
 * in the record stores "db" and "money".
 */
public final class ExitHandler extends GameCanvas implements Runnable {
    /**
     * start(), newGame and levelLoad set it and stop() clears it. The loop checks it together with
     * mainGameThread before each pass, so clearing it ends the loop after the current pass.
     */
    private volatile boolean running;

    /** The thread whose loop runs; a loop whose thread is no longer this one ends. */
    private volatile Thread mainGameThread;
    /**
     * Opened in the constructor, and created if missing. It holds ten 8-byte records that
     * saveRecords writes and levelLoad reads in the same order. If opening fails the field stays
     * null, and the later calls end in their own catch blocks.
     */
    private RecordStore scoreStorage;
    /**
     * Holds one record, the money total, which loadMoney reads and saveMoney writes.
     */
    private RecordStore moneyStorage;
    /**
     * Scratch buffer for record I/O. An int sits big-endian in the first four bytes and records
     * are written with length 8, so any array stored here must have at least 8 bytes. levelLoad
     * and loadMoney replace it with the arrays that getRecord returns.
     */
    private byte tmp[];

    /**
     * Tower damage frame read from record 8. levelLoad applies it to the rebuilt tower.
     */
    private int towerFrame;
    private long frameStart;
    private long endTime;
    private Font textFont;
    private Font smallTextFont;
    /**
     * Price labels for the four shop rows, indexed like shopSelection and purchased. They are only
     * drawn as text, and keyPressed uses just their count to bound shopSelection.
     */
    private String[] itemCost;
    private String lvString;
    /**
     * A value of -1 selects no row, so pressing fire in the shop buys nothing until a row is
     * chosen. The first down press moves it to 0, and an up press leaves -1 unchanged because only
     * values above 0 are decremented.
     */
    private int shopSelection = -1;

    private GameMIDlet midlet;

    /**
     * The player's gun sprite. staging builds a new one on each call, and run() turns it with
     * advanceFrame and spawns bullets from it.
     */
    private Launcher cannon;

    private Random random;
    /**
     * Holds every drawn layer. A lower index is drawn in front, so each appended layer ends up
     * behind all layers already present.
     */
    private LayerManager mgr;

    private Image enemyImage;
    private Image enemyPicture1;
    private Image enemyPicture2;
    private Image enemyPicture3;
    private Image enemyPicture4;
    private Image enemyPicture5;
    private Image enemyPicture6;
    /**
     * Starts as the midlet's target image, from which staging builds targetMarker. levelLoad and
     * the tower upgrade reassign it to an upgraded tower image, and sprites already built from the
     * old image keep showing the old image.
     */
    private Image sharedImage;

    private Sprite shopIcon;

    private Image bulletPic;
    private boolean buyBullet;
    /**
     * PlayerSprite objects that are in flight. run() steps each one and removes it once it leaves
     * the screen.
     */
    private Vector firedBullets;

    /**
     * Every SpriteUnit of the current game, including type 6 enemies that are not yet in mgr.
     * run() moves recycled enemies to the end, so the order changes from pass to pass.
     */
    private Vector enemySet;
    /**
     * The enemy handled in the current iteration of run()'s enemy loop. setUpEnemies also uses it
     * while building enemies.
     */
    private SpriteUnit currentSprite;
    private Sprite bg;
    private Sprite tower;
    private Sprite wall;
    private Sprite shieldSprite;

    private Image shieldImage;
    /**
     * A single bomb sprite that every enemy of types 1 to 5 shares through dropBomb.
     */
    private Sprite bomb;

    /**
     * Passed to dropBomb by enemies of types 6 and 7 in place of the bomb, and sized per screen in
     * staging.
     */
    private Sprite explosion;

    /**
     * Animation played over the tower after a type 6 bomb hits it. It is built only for widths
     * above 128.
     */
    private Sprite bossSprite;
    /**
     * Follower animation that setUpEnemies gives to every enemy, so all enemies move and show this
     * one sprite.
     */
    private Sprite dollarSprite;
    /**
     * Explosion that plays once next to a falling type 6 enemy. It is built only for widths above
     * 128.
     */
    private Sprite reactSprite;

    /**
     * True while reactSprite still has to play for the next falling type 6 enemy. It is cleared
     * when the animation wraps to frame 0, and set again once that boss has left the screen.
     */
    private boolean bossExplosionPending;

    /**
     * Marker shown at each new bullet's target. Its frame sequence serves as the shot timer in
     * run().
     */
    private Sprite targetMarker;

    /**
     * Exclusive end of the currentWave slots in use. It is static, so every instance shares it. It
     * starts at 3 and each level up adds 2, giving 3, 5, 7, 9, 11 and 13; at 13 no further level
     * up happens.
     */
    private static int enemyLimit;

    /**
     * First slot that the next setUpEnemies call creates. A level up sets it to the old
     * enemyLimit, so enemies already in enemySet are kept.
     */
    private static int enemyStart;

    private int width;

    private int height;

    /**
     * 1 for a width of 200 or more, 2 for 129 to 199, and 3 for 128 or less. staging sets it, and
     * it selects sprite sizes, images and fonts.
     */
    private int screenType;

    /**
     * Set during the bullet hit checks. run() applies it only after the enemy loop, so enemySet
     * does not grow while that loop walks it.
     */
    private boolean levelUpPending;
    /**
     * Set every pass while a hit type 5 enemy is falling. It drives the view-window shake, which
     * clears it after 12 ticks.
     */
    private boolean shaking;
    private boolean gameOver;
    private boolean shopOpen;
    /**
     * towerCollapsing covers the tower playing its last frames after reaching maxDamageFrame.
     * towerDestroyed stops further bomb hits from counting, and gameOver begins when the collapse
     * reaches collapseFrame.
     */
    private boolean towerCollapsing;
    private boolean towerDestroyed;
    /**
     * True from the moment a shot is fired until its target marker finishes. While it is set,
     * releasing fire launches nothing.
     */
    private boolean shotInFlight;
    /**
     * Raised when score passes nextBossScore, and cleared when the boss leaves the screen or has
     * fallen away.
     */
    private boolean bossSpawnPending;

    /**
     * The tower frame whose arrival ends the collapse: 12 for the base tower and 16 for the
     * upgraded one.
     */
    private int collapseFrame;
    /**
     * The damage frame that starts the collapse: 9 for the base tower and 13 for the upgraded one.
     */
    private int maxDamageFrame;
    /**
     * Shots bought in the shop. While this count is positive, buyBullet is true, and each shot
     * uses one of these instead of a regular bullet and fires an extra projectile.
     */
    private int bonusBullets;
    private int bullets;
    /**
     * collapseTicks, shakeTicks, gameOverTicks and flightTicks are incremented after drawing while
     * their condition holds, and are reset by the code that reads them.
     */
    private int collapseTicks;
    private int shakeTicks;
    private int levelUpOffset;
    private int gameOverTicks;
    private int flightTicks;
    /**
     * Charge of the held shot. It grows by 5 per pass while it is 45 or less, so it tops out at
     * 50. powerBar keeps the last charge for drawing after power is reset to 0.
     */
    private int power;
    private int powerBar;

    /**
     * Public, so the midlet can read the final score after the game-over form is shown.
     */
    public int score;

    /**
     * Loaded from the money store when a game starts. It is saved on exit to the menu and on game
     * over.
     */
    private int money;
    private int level;
    /**
     * The score to pass for the next level. It starts at 3000 and grows by 3000, 5000, 7000, 12000
     * and 17000, so the thresholds are 3000, 6000, 11000, 18000, 30000 and 47000.
     */
    private int nextLevelScore;
    /**
     * Vertical span for random enemy heights: height minus 120, 85 or 65, by screen type. A random
     * y is 0 to heightRange - 1 plus the sprite's own height.
     */
    private int heightRange;
    /**
     * The x at which an active boss drops its bomb. For example, width 240 gives 240 % 10 = 0,
     * width 176 gives 6, and width 128 gives 128 % 8 = 0.
     */
    private int bossDropX;
    /**
     * Energy of the most recent shot. run() uses it for the fall path of every hit enemy, not only
     * the one this shot hit.
     */
    private int lastEnergy;

    /**
     * One flag per shop row. A set flag draws the selected row in a darker red, and Resume clears
     * all four.
     */
    private int[] purchased = {
        0, 0, 0, 0
    };
    /**
     * Enemy type for each slot. Slots 0 to 2 are type 1; level 1 adds slots 3 and 4 (types 1 and
     * 2), level 2 adds types 3 and 2, level 3 adds 4 and 5, level 4 adds 6 and 2, and level 5 adds
     * 4 and 3. enemyLimit never passes 13, so the last four entries go unused.
     */
    private int[] currentWave = {
        1, 1, 1, 1, 2, 3, 2, 4, 5, 6, 2, 4, 3, 4, 3, 4, 2
    };
    private int[] flyFrames = {
        0, 1, 2, 3
    };
    private int[] kamikazeFrames = {
        8, 9, 10, 11
    };
    /**
     * Thirteen frames for the base tower. Frames up to 9 show damage, and 9 to 12 play the
     * collapse.
     */
    private int[] towerFrames = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12
    };
    /**
     * Seventeen frames for the upgraded tower, where damage runs up to 13 and the collapse to 16.
     */
    private int[] newTowerFrames = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16
    };
    private int[] eightFrames = {
        0, 1, 2, 3, 4, 5, 6, 7
    };
    /**
     * Frame sequence for targetMarker, beginning at image frame 1. run() removes the marker when
     * the sequence index wraps back to 0.
     */
    private int bulletFrames[] = {
        1, 2, 3
    };
    private int[] bossFrames = {
        0, 1, 2, 3, 4, 5, 6, 7, 8
    };
    private int smallBossFrames[] = {
        0, 1, 2, 3, 4
    };

    /**
     * Set by keyPressed and cleared by keyReleased. The loop reads them once per pass, so a key
     * held for several passes turns the cannon once per pass.
     */
    private boolean moveLeft;
    private boolean charging;
    private boolean moveRight;

    /**
     * bossHitAnimating keeps bossSprite playing over the tower. bossHitDamage lets that boss hit
     * advance the tower one extra damage frame.
     */
    private boolean bossHitAnimating;
    private boolean bossHitDamage;

    /**
     * Score to pass for the next boss run. It starts at 3000 and grows by 5000 each time it is
     * passed.
     */
    private int nextBossScore;

    /**
     * Cleared while a boss is on screen, so only one type 6 or 7 enemy is sent in at a time.
     */
    private boolean bossReady;
    /**
     * Set on level up so that the HUD rebuilds lvString once, not on every pass.
     */
    private boolean levelTextDirty;
    private boolean showLevelUp;
    /**
     * True while the shield absorbs bomb hits in place of tower damage.
     */
    private boolean shieldActive;

    /**
     * Hits the shield can still take. Small bombs cost 1 and boss bombs cost 2, and the shield
     * goes at 0 or below.
     */
    private int shieldHits;
    /**
     * ammoDrops and repairDrops count the drops still to appear in this level. Each appearance
     * decrements them, and the second drop of a pair is scheduled only when the count is 1.
     */
    private int ammoDrops;
    private int repairDrops;
    /**
     * Adds 80 per pass and forces a collection at 5000 or more, which is every 63 passes (63 × 80
     * = 5040).
     */
    private int gcTimer;

    private Image bombImage;
    private Image explosionImg;
    private Image bossImg;
    private Image dollarPic;
    private Image reactPic;
    private Image towerImage;
    private Image bgImg;
    private Image wallImg;
    private Image shopIconImage;
    private Image ammoDropImage;
    private Image repairDropImage;

    private Sprite ammoDrop;
    private Sprite repairDrop;

    /**
     * Per-game flags that keep loadImage from reloading an enemy picture. newGame and levelLoad
     * clear them.
     */
    private boolean enemy1Loaded;
    private boolean enemy2Loaded;
    private boolean enemy3Loaded;
    private boolean enemy4Loaded;
    private boolean enemy5Loaded;
    private boolean enemy6Loaded;

    /**
     * Selects the 17-frame tower. It is saved as record 10 and set by the shop's upgrade.
     */
    private boolean upgradedTower;
    /**
     * True once shieldImage and shieldSprite have been built, so the shop does not rebuild them.
     */
    private boolean shieldLoaded;

    /**
     * Per drop: Spawned means this level's first drop is scheduled, Pending means it appears on
     * the next pass, Falling means it is moving down, and Taken means a bullet collected it. A
     * level up clears Spawned and Taken.
     */
    private boolean ammoDropSpawned;
    private boolean repairDropSpawned;
    private boolean ammoDropTaken;
    private boolean repairDropTaken;
    private boolean ammoDropFalling;
    private boolean ammoDropPending;
    private boolean repairDropFalling;
    private boolean repairDropPending;

    /**
     * Takes the shared images from the midlet and opens both record stores. The game itself is
     * built later by newGame or levelLoad, which depend on the width and height read here.
     */
    public ExitHandler(final GameMIDlet midlet) {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which carry all
        // input for this screen.
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);
        mgr = new LayerManager();

        textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                                Font.SIZE_LARGE);
        smallTextFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                                     Font.SIZE_SMALL);

        // Read after switching to full screen, so they give the full display size that every
        // layout choice below is based on.
        width = getWidth();
        height = getHeight();

        tmp = new byte[8];

        try{

              scoreStorage = RecordStore.openRecordStore("db", true);

              moneyStorage = RecordStore.openRecordStore("money", true);

        }catch (Exception e){}

        // The boss only drops its bomb when its x equals this value exactly.
        if (width > 128){
            bossDropX = width % 10;
        }else{
            bossDropX = width % 8;
        }

        itemCost = new String[]{"5000", "5000", "50$", "100$"};
        firedBullets = new Vector();
        random = new Random();
        enemySet = new Vector();

        // These images belong to the midlet and are shared. Sprites built from them here take
        // their frames from the same Image objects.
        towerImage = midlet.towerImage;
        bgImg = midlet.backgroundImage;
        wallImg = midlet.wallImage;
        explosionImg = midlet.explosionImage;
        bossImg = midlet.bossImage;
        reactPic = midlet.reactImage;
        bulletPic = midlet.bulletImage;
        dollarPic = midlet.dollarImage;
        ammoDropImage = midlet.bulletPlusImage;
        repairDropImage = midlet.bloodPlusImage;
        sharedImage = midlet.targetImage;
        shopIconImage = midlet.shopIconImage;
        bombImage = midlet.bombImage;
    }

    /**
     * Loads the picture for an enemy type, from the small set when the width is below 200 and from
     * the large set otherwise. Types 1 to 4 and 6 are loaded once per game under their flags, and
     * type 5 is loaded on every call. Type 6 checks screenType, so staging must run first. A
     * failed load prints the message and leaves the picture field as it was.
     */
    private void loadImage(int type) {
        try {
            if (width < 200) {
                if (type == 1 && !enemy1Loaded){
                 enemyPicture1 = Image.createImage("/ca176.png");
                 enemy1Loaded = true;
                 }
                 if (type == 2 && !enemy2Loaded){
                 enemyPicture2 = Image.createImage("/cadoimu176.png");
                 enemy2Loaded = true;
                 }
                 if (type == 3 && !enemy3Loaded){
                 enemyPicture3 = Image.createImage("/chymrocket176.png");
                 enemy3Loaded = true;
                  }
                 if (type == 4 && !enemy4Loaded){
                 enemyPicture4 = Image.createImage("/maybaychuyendong176.png");
                 enemy4Loaded = true;
                 }

                 if (type == 5){
                 enemyPicture5 = Image.createImage("/bosschym176.png");
                 enemy4Loaded = true;
                 }

                if (type == 6 && !enemy6Loaded){
                if (screenType == 3){
               enemyPicture6 = Image.createImage("/boss128.png");
                  }else{
                  enemyPicture6 = Image.createImage("/maybayboss.png");}
                 enemy6Loaded = true;
                 }

            } else {
                if (type == 1 && !enemy1Loaded){

                 enemyPicture1 = Image.createImage("/ca1.png");
                 enemy1Loaded = true;
                 }

                 if (type == 2 && !enemy2Loaded){
                 enemyPicture2 = Image.createImage("/cadoimu.png");
                 enemy2Loaded = true;
                 }
                 if (type == 3 && !enemy3Loaded){
                 enemyPicture3 = Image.createImage("/chymrocket.png");
                 enemy3Loaded = true;
                 }
                 if (type == 4 && !enemy4Loaded){
                 enemyPicture4 = Image.createImage("/maybaychuyendong.png");
                 enemy4Loaded = true;
                 }

                 if (type == 5){
                 enemyPicture5 = Image.createImage("/bosschym.png");
                 enemy4Loaded = true;
                 }

                if (type == 6 && !enemy6Loaded){
                 enemyPicture6 = Image.createImage("/maybayboss.png");
                 enemy6Loaded = true;
                 }

            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Sets the run flag before starting the thread so that the loop's first check passes. Each
     * call starts a new thread, and the shop's Resume relies on this after the loop stopped
     * itself. An older loop that has not yet ended ends at its next check.
     */
    public final void start() {
        running = true;
        mainGameThread = new java.lang.Thread(this);
        mainGameThread.start();
    }

    /**
     * Builds the cannon and every sprite whose size depends on the screen, and sets screenType and
     * heightRange. New objects are made on each call, which is why newGame and levelLoad both call
     * it before placing the tower and the enemies. An exception prints its message, and the
     * sprites after the failing step are left unbuilt.
     */
    private void staging() {
        try {
            if (width >= 200) {
               Image img = Image.createImage(
                "/nguoi-cam-sung.png");
               cannon = new Launcher(img, 64, 64);
           } else {
                Image img = Image.createImage("/nguoi-cam-sung176.png");
                cannon = new Launcher(img, 50, 50);
            }

            // A 240x320 screen, for example, gets screenType 1 and heightRange 200, with the wall
            // on the bottom 52 pixels.
            if (width >= 200) {
                screenType = 1;
                heightRange = height - 120;
                bg = new Sprite(bgImg, 240, 320);
                wall = new Sprite(wallImg, 240, 52);
                wall.setPosition(0, height - 52);
                explosion = new Sprite(explosionImg, 28, 14);
                bossSprite = new Sprite(bossImg, 100, 130);
                bossSprite.setFrameSequence(eightFrames);
                bossSprite.setFrame(0);
                reactSprite = new Sprite(reactPic,150,150);
                reactSprite.setFrameSequence(eightFrames);
                reactSprite.setFrame(0);
                dollarSprite = new Sprite(dollarPic, 150, 150);
                dollarSprite.setFrameSequence(eightFrames);
                dollarSprite.setFrame(0);

            } else if (width > 128 && width < 200) {
                screenType = 2;
                heightRange = height - 85;
                bg = new Sprite(bgImg, 176, 235);
                wall = new Sprite(wallImg, 176, 38);
                wall.setPosition(0, height - 38);
                explosion = new Sprite(explosionImg, 28, 14);
                bossSprite = new Sprite(bossImg, 100, 130);
                bossSprite.setFrameSequence(eightFrames);
                bossSprite.setFrame(0);
                reactSprite = new Sprite(reactPic,150,150);
                reactSprite.setFrameSequence(eightFrames);
                reactSprite.setFrame(0);
                dollarSprite = new Sprite(dollarPic, 150, 150);
                dollarSprite.setFrameSequence(eightFrames);
                dollarSprite.setFrame(0);

            } else {
                // No bossSprite or reactSprite is made here. The code that uses them runs only for
                // type 6 enemies, and setUpEnemies turns a type 6 into type 7 when the width is
                // 128 or less.
                screenType = 3;
                heightRange = height - 65;
                bg = new Sprite(bgImg, 128, 171);
                wall = new Sprite(wallImg, 128, 28);
                wall.setPosition(0, height - 28);
                explosion = new Sprite(explosionImg, 14, 7);

                dollarSprite = new Sprite(dollarPic, 60, 20);
                dollarSprite.setFrame(0);

            }
            // These sprites are the same size on every screen. The drops start at (0, 0) and only
            // join mgr when run() schedules them.
            ammoDrop = new Sprite(ammoDropImage, 16, 30);
            repairDrop = new Sprite(repairDropImage, 16, 30);
            ammoDrop.setFrame(0);
            repairDrop.setFrame(0);
            targetMarker = new Sprite(sharedImage, 20, 20);
            targetMarker.setFrameSequence(bulletFrames);
            targetMarker.setFrame(0);
           shopIcon = new Sprite(shopIconImage, 26, 91);
           bomb = new Sprite(bombImage, 10, 10);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Starts a fresh game: rebuilds the sprites, resets every counter to its first-level value,
     * loads money, places the tower, wall and cannon for the screen size, and creates the first
     * three enemies. start() must follow for the loop to run.
     */
    public final void newGame() {
        // Collection runs before and after the rebuild, since the old game's sprites become
        // unreachable once the fields are reassigned.
        Runtime.getRuntime().gc();
        setFullScreenMode(true);

        staging();
        // Slots 0 to 2 of currentWave, all of them type 1 enemies.
        enemyLimit = 3;
        nextLevelScore = 3000;
        nextBossScore = 3000;
        score = 0;
        bullets = 30;
        buyBullet = false;
        bonusBullets = 0;
        level = 0;
        enemyStart = 0;
        shaking = false;
        levelUpPending = false;
        running = true;
        gameOver = false;
        flightTicks = 0;
        shopOpen = false;
        // Arms the reactSprite explosion for the first boss that is hit.
        bossExplosionPending = true;
        bossHitAnimating = false;
        bossHitDamage = false;
        shakeTicks = 0;
        power = 0;
        towerCollapsing = false;
        towerDestroyed = false;
        collapseTicks = 0;
        gameOverTicks = 0;
        shotInFlight = false;
        bossSpawnPending = false;
        bossReady = true;
        levelTextDirty = false;
        levelUpOffset = 0;
        showLevelUp = false;
        shieldActive = false;
        ammoDropSpawned = false;
        repairDropSpawned = false;
        ammoDropTaken = false;
        repairDropTaken = false;
        ammoDropFalling = false;
        repairDropFalling = false;
        ammoDrops = 0;
        repairDrops = 0;
        repairDropPending = false;
        ammoDropPending = false;
        gcTimer = 0;
        enemy1Loaded = false;
        enemy2Loaded = false;
        enemy3Loaded = false;
        enemy4Loaded = false;
        enemy5Loaded = false;
        enemy6Loaded = false;
        shieldLoaded = false;
        upgradedTower = false;
        // Needs moneyStorage open. If it fails, money keeps its earlier value.
        loadMoney();

        // The tower's bottom edge meets the screen's bottom, and the cannon is placed on top of it
        // at an offset that fits each cannon size.
        if (width >= 200) {
             tower = new Sprite(towerImage, 60,
                                100);
                                tower.setFrameSequence(towerFrames);
                                tower.setFrame(0);
            tower.setPosition(0, height - 100);
            collapseFrame = 12;
            maxDamageFrame = 9;
            cannon.setPosition(7, height - 133);
            wall.setPosition(0, height - 52);
        } else if (width > 128 && width < 200) {
             tower = new Sprite(towerImage, 42,
                                70);
                                tower.setFrameSequence(towerFrames);
                                tower.setFrame(0);
            tower.setPosition(0, height - 70);
            collapseFrame = 12;
            maxDamageFrame = 9;
            cannon.setPosition(3, height - 96);
        } else {
             tower = new Sprite(towerImage, 42,
                                50);
                                tower.setFrameSequence(towerFrames);
                                tower.setFrame(0);
            tower.setPosition(0, height - 50);
            collapseFrame = 12;
            maxDamageFrame = 9;
            cannon.setPosition(3, height - 86);
        }

        // Appended first, so they are drawn in front of the enemies that setUpEnemies appends
        // next, and in front of bg, which run() moves to the back on every pass.
        mgr.append(wall);
        mgr.append(tower);
        mgr.append(cannon);
        // Must come after the tower exists, because enemy heights are capped at the tower's top.
        setUpEnemies();
        lvString = "Lever: " + level;

        Runtime.getRuntime().gc();
    }

    /**
     * Continues a saved game: rebuilds the sprites, restores score, bullets, level, thresholds,
     * bonus shots, tower damage, shield and upgrade from records 1 to 10, then resets the per-pass
     * state much as newGame does. Fields with no matching record keep their current values,
     * including the static enemyLimit.
     */
    public final void levelLoad() {
        Runtime.getRuntime().gc();
        setFullScreenMode(true);

        staging();
        try {
            // Record ids follow saveRecords: 1 score, 2 bullets, 3 level, 4 enemyLimit, 5
            // nextLevelScore, 6 nextBossScore, 7 bonusBullets, 8 tower frame, 9 shieldHits, 10
            // upgrade flag.
            if (scoreStorage.getNumRecords() != 0) {

                for (int record = 1; record <= scoreStorage.getNumRecords();
                     record++) {
                    tmp = scoreStorage.getRecord(record);
                    if (record == 1) {
                        score = readIntFromByteArray(tmp);    }

                    if (record == 2) {
                        bullets = readIntFromByteArray(tmp);    }
                    if (record == 3) {
                        level = readIntFromByteArray(tmp); }
                    if (record == 4) {
                        enemyLimit = readIntFromByteArray(tmp);  }
                    if (record == 5) {
                        nextLevelScore = readIntFromByteArray(tmp); }
                    if (record == 6) {
                        nextBossScore = readIntFromByteArray(tmp); }
                    if (record == 7) {
                        // Saved bonus shots turn buyBullet back on, so the next shots draw from
                        // them.
                        bonusBullets = readIntFromByteArray(tmp); if (bonusBullets > 0){ buyBullet = true;}}
                    if (record == 8) {
                        towerFrame = readIntFromByteArray(tmp);}
                    if (record == 9) {
                        // A saved shield reactivates here, and its sprite is rebuilt further down.
                        shieldHits = readIntFromByteArray(tmp);if (shieldHits != 0){shieldLoaded = true; shieldActive = true;}

                    }
                    if (record == 10) {
                    // Record 10 stores the flag in byte 0 only.
                    if (tmp[0] == 1){
                          upgradedTower = true;
                    }else{
                     upgradedTower = false;}
                 }
                }
            }
        } catch (Exception e) {}
        loadMoney();
        enemyStart = 0;
        shaking = false;
        levelUpPending = false;
        running = true;
        gameOver = false;
        flightTicks = 0;
        shopOpen = false;
        bossExplosionPending = true;
        bossHitAnimating = false;
        bossHitDamage = false;
        shakeTicks = 0;
        power = 0;
        towerCollapsing = false;
        towerDestroyed = false;
        collapseTicks = 0;
        gameOverTicks = 0;
        shotInFlight = false;
        bossSpawnPending = false;
        bossReady = true;
        levelTextDirty = false;
        levelUpOffset = 0;
        showLevelUp = false;
        ammoDropSpawned = false;
        repairDropSpawned = false;
        ammoDropTaken = false;
        repairDropTaken = false;
        ammoDropFalling = false;
        repairDropFalling = false;
        ammoDrops = 0;
        repairDrops = 0;
        repairDropPending = false;
        ammoDropPending = false;
        gcTimer = 0;
        enemy1Loaded = false;
        enemy2Loaded = false;
        enemy3Loaded = false;
        enemy4Loaded = false;
        enemy5Loaded = false;
        enemy6Loaded = false;

        // The tower is rebuilt to match the saved upgrade flag, with the damage limits that belong
        // to its frame count.
        if (width >= 200) {
            if (!upgradedTower) {
                tower = new Sprite(towerImage, 60, 100);
                tower.setFrameSequence(towerFrames);
                collapseFrame = 12;
                maxDamageFrame = 9;
            } else {
                try {
                    sharedImage = Image.createImage("/tower240new.png");
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
                tower = new Sprite(sharedImage, 60, 100);
                tower.setFrameSequence(newTowerFrames);
                collapseFrame = 16;
                maxDamageFrame = 13;
            }
            // towerFrame was saved from tower.getFrame(), a sequence index, and it is valid for
            // the sequence the saved upgrade flag selects.
            tower.setFrame(towerFrame);
            tower.setPosition(0, height - 100);
            cannon.setPosition(7, height - 133);
            wall.setPosition(0, height - 52);
        } else if (width > 128 && width < 200) {
            if (!upgradedTower) {
                tower = new Sprite(towerImage, 42, 70);
                tower.setFrameSequence(towerFrames);
                tower.setPosition(0, height - 70);
                collapseFrame = 12;
                maxDamageFrame = 9;
            } else {
                try {
                    sharedImage = Image.createImage("/tower176new.png");
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
                tower = new Sprite(sharedImage, 42, 70);
                tower.setPosition(0, height - 70);
                tower.setFrameSequence(newTowerFrames);
                collapseFrame = 16;
                maxDamageFrame = 13;
            }
            tower.setFrame(towerFrame);
            cannon.setPosition(3, height - 96);
        } else {
            if (!upgradedTower) {
                tower = new Sprite(towerImage, 42, 50);
                tower.setFrameSequence(towerFrames);
                tower.setPosition(0, height - 50);
                collapseFrame = 12;
                maxDamageFrame = 9;
            } else {
                try {
                    sharedImage = Image.createImage("/tower128new.png");
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
                tower = new Sprite(sharedImage, 42, 50);
                tower.setPosition(0, height - 50);
                tower.setFrameSequence(newTowerFrames);
                collapseFrame = 16;
                maxDamageFrame = 13;
            }
            tower.setFrame(towerFrame);
            cannon.setPosition(3, height - 86);
        }

        // The shield sprite is rebuilt whenever a shield was saved. It sits at x 0 at the cannon's
        // height.
        if (shieldLoaded) {
            if (width >= 200) {
                try {
                    shieldImage = Image.createImage("/khien-64.png");
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
                shieldSprite = new Sprite(shieldImage, 64, 64);
            } else {
                try {
                    shieldImage = Image.createImage("/khien-50.png");
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
                shieldSprite = new Sprite(shieldImage, 50, 50);
            }
            shieldSprite.setPosition(0, cannon.getY());
            shieldSprite.setFrameSequence(eightFrames);
        }

        mgr.append(wall);
        mgr.append(tower);
        // Appended between tower and cannon, so the shield draws behind the cannon and in front of
        // the tower.
        if (shieldActive) {
            mgr.append(shieldSprite);
        }
        mgr.append(cannon);
        setUpEnemies();
        lvString = "Lever: " + level;

        Runtime.getRuntime().gc();
    }

    /**
     * Each pass handles input, bullets, drops, enemies and level changes, draws, then sleeps to
     * fill about 80 ms. The order matters: bullet hits update score and enemy states before the
     * enemy loop reads them, level changes apply only after that loop, and tick counters advance
     * only after drawing.
     */
    public final void run() {
        // The GameCanvas off-screen buffer. Everything is drawn into it and shown by
        // flushGraphics.
        Graphics g = getGraphics();
        while (running && mainGameThread == Thread.currentThread()) {
            frameStart = System.currentTimeMillis();

            // The cannon turns one aim step per pass in the held direction.
            if (moveLeft) {
                cannon.advanceFrame( -1);
            }
            if (moveRight) {
                cannon.advanceFrame( 1);
            }

            // Charging needs regular bullets or bought shots. setFired(true) marks the shot as
            // loaded, and releasing the key fires it on a later pass.
            if (charging && !gameOver && (bullets > 0 || buyBullet)) {
                if (power <= 45) {
                    power += 5;
                    powerBar = power;
                }
                cannon.setFired(true);
            }

            // Fires on the first pass after release, unless the previous shot's marker is still
            // running.
            if (!charging && cannon.getFired() && !shotInFlight) {
                cannon.setFired(false);

                PlayerSprite newBullet = cannon.spawnProjectile(bulletPic,
                        targetMarker, screenType);
                // Energy comes from the charge: one pass of charge (power 5) gives 2 + 30 = 32,
                // and full charge (50) gives 25 + 30 = 55.
                newBullet.energy = ( (power >> 1) + 30);
                lastEnergy = newBullet.energy;

                // A bought shot does not use up a regular bullet.
                if (!buyBullet) {
                    bullets--;
                }

                // Drops are scheduled only when a shot is fired, and the score windows line up
                // with the levels. Level 3 gets one ammo drop from 14000, and level 4 gets one
                // ammo drop from 25000.
                if (level == 3
                    && score >= 14000
                    && !ammoDropSpawned) {
                    ammoDropSpawned = true;
                    ammoDrops = 1;
                    ammoDropPending = true;
                }
                if (level == 4
                    && score >= 25000
                    && !ammoDropSpawned) {
                    ammoDropSpawned = true;
                    ammoDrops = 1;
                    ammoDropPending = true;
                }
                // A repair pair: at over 20000 the count becomes 2 and the first drop is
                // scheduled, and spawning it brings the count to 1. A shot at over 27000 then
                // schedules the second, which brings the count to 0, so this condition cannot fire
                // a third time.
                if (level == 4
                    && score > 20000
                    && !repairDropSpawned) {
                    repairDropSpawned = true;
                    repairDrops = 2;
                    repairDropPending = true;
                }
                if (level == 4
                    && score > 27000
                    && repairDrops == 1) {
                    repairDropPending = true;
                    repairDropTaken = false;
                }
                // Level 5 uses the same two-step scheme: ammo at 40000 and 44000, and repair at
                // 35000 and 45000.
                if (level == 5
                    && score >= 40000
                    && !ammoDropSpawned) {
                    ammoDropSpawned = true;
                    ammoDrops = 2;
                    ammoDropPending = true;
                }
                if (level == 5
                    && score >= 44000
                    && ammoDrops == 1) {
                    ammoDropPending = true;
                    ammoDropTaken = false;
                }
                if (level == 5
                    && score >= 35000
                    && !repairDropSpawned) {
                    repairDropSpawned = true;
                    repairDrops = 2;
                    repairDropPending = true;
                }
                if (level == 5
                    && score >= 45000
                    && repairDrops == 1) {
                    repairDropPending = true;
                    repairDropTaken = false;
                }

                // The target goes in at index 2, third from the front, and the bullet goes to the
                // back, behind all layers present.
                firedBullets.addElement(newBullet);
                mgr.insert(newBullet.getTarget(), 2);
                mgr.append(newBullet);

                // A bought shot fires a second projectile with 5 less energy. It shares
                // targetMarker and is not inserted with a target of its own. When the count
                // reaches 0, later shots go back to regular bullets.
                if (buyBullet) {
                    bonusBullets--;
                    if (bonusBullets == 0){
                        buyBullet = false;
                    }
                    PlayerSprite extraBullet = cannon.spawnProjectile(bulletPic,
                            targetMarker, screenType);
                    extraBullet.energy = ( (power >> 1) + 25);
                    lastEnergy = extraBullet.energy;
                    firedBullets.addElement(extraBullet);
                    mgr.append(extraBullet);
                }
                // power resets for the next charge, while powerBar keeps showing the charge just
                // used.
                shotInFlight = true;
                power = 0;
            }

            // Each bullet moves and is checked for hits seven times per pass, so a fast bullet is
            // tested at seven positions in each frame.
            for (int bulletIndex = 0; bulletIndex < firedBullets.size();
                 bulletIndex++) {
                for (int step = 0; step < 7; step++) {
                    PlayerSprite newBullet = (PlayerSprite) firedBullets.elementAt(bulletIndex);
                    // A bullet's first step has no earlier height, so it only records its own.
                    final boolean launched = newBullet.isFired();
                    // The aim frame is fixed at the first step, so turning the cannon later does
                    // not bend a bullet already in flight.
                    if (!newBullet.isFired()) {
                        newBullet.aimFrame = cannon.getFrame();
                        newBullet.setFired(true);
                    }
                    if (newBullet.aimFrame >= 0 ||
                        newBullet.aimFrame <= 7) {
                        if (!newBullet.isDone()) {
                            // The marker acts as the shot timer. The first step moves it from
                            // index 0 to 1, each later pass with flightTicks above 0 advances it
                            // once, and after indices 1 and 2 it wraps to 0. It is then removed
                            // and shotInFlight clears, which allows the next shot about three
                            // passes after firing.
                            if (newBullet.getTarget().getFrame() == 0) {
                                newBullet.getTarget().nextFrame();
                            }
                            if (flightTicks > 0) {
                                newBullet.getTarget().nextFrame();
                                flightTicks = 0;
                            }
                            if (newBullet.getTarget().getFrame() == 0) {
                                mgr.remove(newBullet.getTarget());
                                newBullet.setDone(true);
                                shotInFlight = false;
                                shakeTicks = 0;
                            }
                        }

                        // The long arithmetic keeps x² × 50000 from overflowing. For example, with
                        // angle 100, range 1000 and energy 50, x 25 gives 25 - 12 = 13 and x 50
                        // gives 50 - 50 = 0, so the path rises and then returns to its starting
                        // height.
                        long angle = cannon.angleTable[newBullet.aimFrame];
                        long range = cannon.rangeTable[newBullet.aimFrame];
                        long energy = newBullet.energy;
                        long projection = newBullet.getX();

                        // height of the parabolic path at the bullet's current x
                        int trajectoryHeight = (int) (angle * projection / 100L
                                - projection * projection * 50000L / (energy * energy * range));
                        int rise = launched ? trajectoryHeight - newBullet.lastHeight : 0;
                        newBullet.lastHeight = trajectoryHeight;
                        // The shift divides by 4, rounding toward negative infinity: a rise of 7
                        // gives 1 and a rise of -1 gives -1.
                        newBullet.speedY = rise >> 2;
                        if (!newBullet.isStunned() && !newBullet.isBoss()) {
                            // Screen y grows downward, so a positive rise is applied as a negative
                            // dy. Stunned or boss bullets run the other way: they move left and
                            // sink by speedY + 3.
                            newBullet.move(newBullet.speedX, -newBullet.speedY);
                        } else {
                            newBullet.move(-newBullet.speedX, newBullet.speedY + 3);
                        }
                    }

                    // A bullet leaves when it is above -10, below the screen or past the right
                    // edge. The index steps back so the bullet that moves into its slot is not
                    // skipped, and break ends its remaining steps.
                    if (newBullet.getY() < -10
                        || newBullet.getY() > height
                        || newBullet.getX() > width) {
                        mgr.remove(newBullet);
                        firedBullets.removeElementAt(bulletIndex);
                        bulletIndex--;
                        break;
                    }

                    // An ammo drop gives 20 regular bullets. The taken flag keeps a second bullet,
                    // or a later step, from collecting it again.
                    if (newBullet.collidesWith(ammoDrop, true) && !ammoDropTaken && ammoDropSpawned) {
                        mgr.remove(ammoDrop);
                        bullets += 20;
                        ammoDropTaken = true;
                    }

                    // A repair drop takes two damage frames off the tower without going below 0.
                    // For example, frame 5 becomes 3 and frame 1 becomes 0.
                    if (newBullet.collidesWith(repairDrop, true) && !repairDropTaken && repairDropSpawned) {
                        mgr.remove(repairDrop);
                        int damageFrame = tower.getFrame();
                        if (damageFrame < 2){
                            tower.setFrame(0);
                        }else{
                            tower.setFrame(damageFrame - 2);
                        }
                        repairDropTaken = true;
                    }

                    // checkCollisions collects points on the bullet. They are moved into score and
                    // zeroed at each step, so no hit is counted twice.
                    newBullet.checkCollisions(enemySet);
                    score += newBullet.score;
                    newBullet.score = 0;

                    // With the threshold at 3000, the first hit above 3000 requests a boss and
                    // moves the next request to above 8000.
                    if (score > nextBossScore) {
                        bossSpawnPending = true;
                        nextBossScore += 5000;
                    }

                    // The current enemyLimit picks the new level, since the limit only grows after
                    // the enemy loop. For example, with the limit at 3 and score above 3000, this
                    // sets level 1, the next threshold 6000 and 30 bullets. Each level resets the
                    // drop flags.
                    if (score > nextLevelScore && enemyLimit < 13) {
                        levelUpPending = true;
                        levelTextDirty = true;
                        showLevelUp = true;
                        ammoDropSpawned = false;
                        repairDropSpawned = false;
                        ammoDrops = 0;
                        repairDrops = 0;
                        ammoDropTaken = false;
                        repairDropTaken = false;
                        if (enemyLimit == 3) {
                            nextLevelScore += 3000;
                            level = 1;
                            bullets = 30;
                        }
                        if (enemyLimit == 5) {
                            nextLevelScore += 5000;
                            level = 2;
                            bullets = 30;
                        }
                        if (enemyLimit == 7) {
                            nextLevelScore += 7000;
                            level = 3;
                            bullets = 40;
                        }
                        if (enemyLimit == 9) {
                            level = 4;
                            nextLevelScore += 12000;
                            bullets = 50;
                        }
                        if (enemyLimit == 11) {
                            level = 5;
                            nextLevelScore += 17000;
                            bullets = 60;
                        }
                    }
                }
            }

            // The shield loops through its eight frames, one per pass.
            if (shieldActive) {
                shieldSprite.nextFrame();
            }

            // A drop appears at the top, somewhere in the right half of the screen. With width
            // 240, x is 120 plus 0 to 119 and is clamped to 220. It then falls 2 pixels per pass.
            if (ammoDropPending) {
                int randomx = (width >> 1) + Math.abs(random.nextInt() % (width >> 1));
                if (randomx > width - 20){randomx = width - 20;}
                ammoDrop.setPosition(randomx, 0);
                mgr.append(ammoDrop);
                ammoDrops--;
                ammoDropPending = false;
                ammoDropFalling = true;
            }

            if (ammoDropFalling) {
                ammoDrop.move(0,2);
            }

            // This check runs on every pass once the drop is past the bottom. LayerManager.remove
            // does nothing for a layer it does not hold.
            if (ammoDrop.getY() > height){
                ammoDropFalling = false;
                mgr.remove(ammoDrop);
            }

            if (repairDropPending) {
                int randomx = (width >> 1) + Math.abs(random.nextInt() % (width >> 1));
                if (randomx > width - 20){randomx = width - 20;}
                repairDrop.setPosition(randomx, 0);
                mgr.append(repairDrop);
                repairDrops--;
                repairDropFalling = true;
                repairDropPending = false;
            }

            if (repairDropFalling) {
                repairDrop.move(0,2);
            }

            if (repairDrop.getY() > height){
                repairDropFalling = false;
                mgr.remove(repairDrop);
            }

            // An enemy moved to the end of enemySet is not visited again this frame, and the one
            // that takes its index is visited next.
            for (int enemyIndex = 0, left = enemySet.size(); left > 0;
                 enemyIndex++, left--) {
                currentSprite = (SpriteUnit) enemySet.elementAt(enemyIndex);

                // A type 5 with hits left is kept active every frame.
                if (currentSprite.getType() == 5 && currentSprite.hitsLeft != 0) {
                    currentSprite.setActive(true);
                }
                // The first type 6 or 7 enemy met while a boss is requested starts its run from
                // the right edge. On a 240x320 screen with a 60 pixel boss, y is 60 to 259, and it
                // is then capped at 320 - 100 - 150 = 70.
                if (bossSpawnPending
                    && (currentSprite.getType() == 6 || currentSprite.getType() == 7)
                    && bossReady) {
                    bossReady = false;
                    currentSprite.baseY = Math.abs(random.nextInt() % heightRange)
                            + currentSprite.getHeight();
                    if (width > 200) {
                        if (currentSprite.baseY > height - tower.getHeight() - 150) {
                            currentSprite.baseY = height - tower.getHeight() - 150;
                        }
                    } else if (currentSprite.baseY > height - tower.getHeight() - 100) {
                        currentSprite.baseY = height - tower.getHeight() - 100;
                    }
                    currentSprite.setPosition(width, currentSprite.baseY);
                    mgr.append(currentSprite);
                }

                // Enemies that passed the left edge with no bomb falling come back at a new random
                // height, capped at the tower's top. A 32 pixel type 4 on a 240x320 screen gets 32
                // to 231, and values above 220 become 220.
                if (currentSprite.getX() < 0 &&
                    !currentSprite.isBombFalling()) {
                    currentSprite.baseY = Math.abs(random.nextInt() % heightRange)
                            + currentSprite.getHeight();
                    if (currentSprite.baseY > height - tower.getHeight()) {
                        currentSprite.baseY = height - tower.getHeight();
                    }

                    // A slow type 5 switches to its flying mode here: hitsLeft 4, speed 5.
                    if (currentSprite.getType() == 5
                        && currentSprite.hitsLeft < 3) {
                        currentSprite.hitsLeft = 4;
                        currentSprite.speed = 5;
                        currentSprite.setFrameSequence(flyFrames);
                    }

                    // A boss that crosses the left edge still active ends its run, and the next
                    // request can start another.
                    if ((currentSprite.getType() == 6 || currentSprite.getType() == 7)
                        && currentSprite.getActive()) {
                        mgr.remove(currentSprite);
                        bossSpawnPending = false;
                        bossReady = true;
                    }

                    // Bosses stay where they are until a later spawn moves them to x = width.
                    // Other enemies reappear fully on screen at the right edge.
                    if (currentSprite.getType() != 6 && currentSprite.getType() != 7) {
                        currentSprite.setPosition(width - currentSprite.getWidth(),
                                                  currentSprite.baseY);
                        currentSprite.setActive(true);
                    }

                    // Type 3 enemies restart their up-and-down climb at speed 2.
                    if (currentSprite.getType() == 3) {
                        currentSprite.speed = 2;
                    }

                    // This moves the enemy behind every other enemy in the list. The check at the
                    // bottom of the loop then steps the index back.
                    enemySet.removeElementAt(enemyIndex);
                    enemySet.insertElementAt(currentSprite,
                                             enemySet.size());
                }

                // Bombs drop only when x equals the value exactly: 8 for types 1 to 3 and 4 for
                // types 4 and 5.
                if ((currentSprite.getType() == 1
                     || currentSprite.getType() == 2
                     || currentSprite.getType() == 3)
                    && currentSprite.getX() == 8) {
                    currentSprite.dropBomb(bomb);
                    currentSprite.setBombFalling(true);
                }

                if ((currentSprite.getType() == 4 || currentSprite.getType() == 5)
                    && currentSprite.getX() == 4) {
                    currentSprite.dropBomb(bomb);
                    currentSprite.setBombFalling(true);
                }

                if ((currentSprite.getType() == 6 || currentSprite.getType() == 7)
                    && currentSprite.getActive()
                    && currentSprite.getX() == bossDropX) {
                    currentSprite.dropBomb(explosion);
                    currentSprite.setBombFalling(true);
                }

                // A dropped bomb falls 3 px per frame. Hitting the tower removes it and deals
                // damage, or uses up shield hits instead.
                if (currentSprite.isBombFalling()) {
                    currentSprite.getBomb().move(0, 3);
                    // The bomb is moved to the end again every frame. Because bg is moved after
                    // it in the same frame, the bomb stays in front of the background. Not every
                    // LayerManager.append removes a layer that is already present, so remove does.
                    mgr.remove(currentSprite.getBomb());
                    mgr.append(currentSprite.getBomb());

                    // A bomb counts only while the tower has not started collapsing. A type 6 hit
                    // also plays bossSprite at the tower, at index 1 just behind the front layer.
                    if (currentSprite.getBomb().collidesWith(tower, true)
                        && !towerDestroyed) {
                        mgr.remove(currentSprite.getBomb());
                        if (currentSprite.getType() == 6) {
                            bossSprite.setPosition( -8, height - 150);
                            mgr.insert(bossSprite, 1);
                            bossHitAnimating = true;
                            bossHitDamage = true;
                        }
                        currentSprite.setBombFalling(false);

                        // Each bomb adds one damage frame, and type 6 and 7 bombs add a second one
                        // while below the limit. For example, at frame 7 of the base tower a type
                        // 7 bomb goes to 8 and then 9, which equals maxDamageFrame and starts the
                        // collapse.
                        if (!shieldActive) {
                            tower.nextFrame();
                            if (bossHitDamage && tower.getFrame() < maxDamageFrame) {
                                tower.nextFrame();
                                bossHitDamage = false;
                            }
                            if (currentSprite.getType() == 7 && tower.getFrame() < maxDamageFrame) {
                                tower.nextFrame();
                            }
                            if (tower.getFrame() == maxDamageFrame) {
                                towerCollapsing = true;
                                towerDestroyed = true;
                            }
                        } else {
                            shieldHits--;
                            if (currentSprite.getType() == 6 || currentSprite.getType() == 7) {
                                shieldHits--;
                            }
                            if (shieldHits <= 0) {
                                shieldActive = false;
                                mgr.remove(shieldSprite);
                            }
                        }
                    }

                    // A bomb that missed is taken off the layers once it falls below the screen.
                    if (currentSprite.getBomb().getY() > height) {
                        mgr.remove(currentSprite.getBomb());
                    }
                }

                // bossSprite advances only while a type 6 enemy is being handled. Its nine-frame
                // sequence wraps to 0 after nine advances, and the overlay is then removed.
                if (bossHitAnimating && currentSprite.getType() == 6) {
                    bossSprite.nextFrame();
                    if (bossSprite.getFrame() == 0) {
                        mgr.remove(bossSprite);
                        bossHitAnimating = false;
                        bossSprite.setFrame(0);
                    }
                }

                // collapseTicks is reset after the first enemy uses it, so the tower advances at
                // most one frame per pass. The base tower goes from 9 to 12, and the upgraded one
                // from 13 to 16, in three passes before the cannon goes and gameOver is set.
                if (towerCollapsing) {
                    cannon.setFired(false);
                    if (collapseTicks > 0) {
                        tower.nextFrame();
                        collapseTicks = 0;
                    }
                    if (tower.getFrame() == collapseFrame) {
                        mgr.remove(cannon);
                        towerCollapsing = false;
                        gameOver = true;
                    }
                }

                // Hit enemies are inactive. Each type plays its fall, shows the shared follower,
                // and returns to the right edge once it has left the screen.
                if (!currentSprite.getActive()) {
                    if (currentSprite.getType() == 1
                        || currentSprite.getType() == 3 || currentSprite.getType() == 4) {
                        // Above 128 pixels the follower uses its eight-frame sequence. It is
                        // appended 75 pixels up and left when its index reaches 1, drifts down 1
                        // pixel per pass, and is removed when it wraps to 0, which sets locked.
                        if (!currentSprite.locked && width > 128) {
                            currentSprite.getFollower().nextFrame();
                            if (currentSprite.getFollower().getFrame() == 1) {
                                currentSprite.getFollower().setPosition(currentSprite.getX() - 75,
                                    currentSprite.getY() - 75);
                                mgr.append(currentSprite.getFollower());
                            }
                            currentSprite.getFollower().move(0, 1);
                            if (currentSprite.getFollower().getFrame() == 0) {
                                currentSprite.getFollower().setFrame(0);
                                mgr.remove(currentSprite.getFollower());
                                currentSprite.locked = true;
                            }
                        }
                        // Up to 128 wide the follower rises 2 px for three frames. Setting
                        // followerTicks to -1 and then incrementing leaves 0 for the next use.
                        if (!currentSprite.locked && width <= 128) {
                            if (currentSprite.followerTicks == 0) {
                                currentSprite.getFollower().setPosition(currentSprite.getX(),
                                                                        currentSprite.getY());
                                mgr.append(currentSprite.getFollower());
                            }
                            if (currentSprite.followerTicks == 2) {
                                mgr.remove(currentSprite.getFollower());
                                currentSprite.followerTicks = -1;
                                currentSprite.locked = true;
                            }
                            currentSprite.getFollower().move(0, -2);
                            currentSprite.followerTicks++;
                        }

                        // The falling animation runs until frame 6 and then holds there.
                        if (currentSprite.enabled) {
                            currentSprite.nextFrame();
                        }
                        if (currentSprite.getFrame() == 6) {
                            currentSprite.enabled = false;
                        }

                        // With energy 50 or more, both moves run in one pass: a climb of -1 gives
                        // 10 + 2 across and 17 + 13 down, and a climb of 4 gives 17 across and 9
                        // down. Energy 40 to 49 moves 5 across and 15 down, and lower energy moves
                        // 2 across and 13 down.
                        if (lastEnergy >= 50) {
                            if (currentSprite.climb < 0) {
                                currentSprite.move(10, 17);
                            } else {
                                currentSprite.move(15, -currentSprite.climb);
                            }
                        }
                        if (lastEnergy < 50 && lastEnergy >= 40) {
                            currentSprite.move(5, 15);
                        } else {
                            currentSprite.move(2, 13);
                        }
                        // The enemy is recycled only after it has left the screen and its follower
                        // has finished. setFrameSequence also resets its animation index to 0.
                        if ((currentSprite.getY() > height
                             || currentSprite.getX() > width)
                            && currentSprite.locked) {
                            currentSprite.baseY = Math.abs(random.nextInt() % heightRange)
                                    + currentSprite.getHeight();
                            if (currentSprite.baseY > height - tower.getHeight()) {
                                currentSprite.baseY = height - tower.getHeight();
                            }
                            currentSprite.setFrameSequence(flyFrames);
                            currentSprite.setActive(true);
                            if (currentSprite.getType() == 3) {
                                currentSprite.speed = 2;
                            }
                            currentSprite.setPosition(getWidth(), currentSprite.baseY);
                            currentSprite.locked = false;
                            currentSprite.enabled = true;
                            enemySet.removeElementAt(enemyIndex);
                            enemySet.insertElementAt(currentSprite,
                                                     enemySet.size());
                        }
                    }
                    if (currentSprite.getType() == 2) {
                        // A type 2 with hitsLeft 0 falls like the other small types. Otherwise it
                        // flies its own path and turns kamikaze once hitsLeft is 1 and its animation
                        // wraps to 0.
                        if (currentSprite.hitsLeft == 0) {
                            if (!currentSprite.locked && width > 128) {
                                currentSprite.getFollower().nextFrame();
                                if (currentSprite.getFollower().getFrame() == 1) {
                                    currentSprite.getFollower().setPosition(currentSprite.getX() - 75,
                                        currentSprite.getY() - 75);
                                    mgr.append(currentSprite.getFollower());
                                }
                                currentSprite.getFollower().move(0, 1);
                                if (currentSprite.getFollower().getFrame() == 0) {
                                    currentSprite.getFollower().setFrame(0);
                                    mgr.remove(currentSprite.getFollower());
                                    currentSprite.locked = true;
                                }
                            }
                            if (!currentSprite.locked && width <= 128) {
                                if (currentSprite.followerTicks == 0) {
                                    currentSprite.getFollower().setPosition(currentSprite.getX(),
                                                                            currentSprite.getY());
                                    mgr.append(currentSprite.getFollower());
                                }
                                if (currentSprite.followerTicks == 2) {
                                    mgr.remove(currentSprite.getFollower());
                                    currentSprite.followerTicks = -1;
                                    currentSprite.locked = true;
                                }
                                currentSprite.getFollower().move(0, -2);
                                currentSprite.followerTicks++;
                            }

                            if (currentSprite.enabled) {
                                currentSprite.nextFrame();
                            }
                            if (currentSprite.getFrame() == 6) {
                                currentSprite.enabled = false;
                            }

                            if (lastEnergy >= 50) {
                                if (currentSprite.climb < 0) {
                                    currentSprite.move(10, 17);
                                } else {
                                    currentSprite.move(15, -currentSprite.climb);
                                }
                            }
                            if (lastEnergy < 50 && lastEnergy >= 40) {
                                currentSprite.move(5, 15);
                            } else {
                                currentSprite.move(2, 13);
                            }
                            if ((currentSprite.getY() > height
                                 || currentSprite.getX() > width)
                                && currentSprite.locked) {
                                currentSprite.setFrameSequence(flyFrames);
                                currentSprite.setActive(true);
                                currentSprite.hitsLeft = 2;
                                currentSprite.locked = false;
                                currentSprite.enabled = true;
                                currentSprite.setPosition(getWidth(),
                                                          Math.abs(random.nextInt() %
                                    heightRange) + currentSprite.getHeight());
                                enemySet.removeElementAt(enemyIndex);
                                enemySet.insertElementAt(currentSprite,
                                                         enemySet.size());
                            }
                        } else {
                            currentSprite.nextFrame();
                            // The kamikaze path moves right by driftX + 3 and up by climb on each
                            // pass.
                            currentSprite.move(currentSprite.driftX + 3, -currentSprite.climb);

                            // Leaving the top or bottom recycles it at the right edge with two
                            // hits left.
                            if (currentSprite.getY() < 0
                                || currentSprite.getY() > height + 5) {
                                currentSprite.setFrameSequence(flyFrames);
                                currentSprite.setActive(true);
                                currentSprite.hitsLeft = 2;
                                currentSprite.locked = false;
                                currentSprite.enabled = true;
                                currentSprite.setPosition(getWidth(),
                                                          Math.abs(random.nextInt() %
                                    heightRange) + currentSprite.getHeight());
                                enemySet.removeElementAt(enemyIndex);
                                enemySet.insertElementAt(currentSprite,
                                                         enemySet.size());
                            }

                            // The switch to kamikaze frames waits until the animation wraps to
                            // index 0.
                            if (currentSprite.getFrame() == 0 && currentSprite.hitsLeft == 1) {
                                currentSprite.setFrameSequence(kamikazeFrames);
                                currentSprite.setActive(true);
                            }
                        }
                    }
                    // A hit type 5 falls 10 pixels per pass and keeps the screen shaking. Once
                    // below the wall's top it plays the follower, then returns as a flyer with 4
                    // hits and speed 5.
                    if (currentSprite.getType() == 5) {
                        shaking = true;
                        currentSprite.nextFrame();
                        currentSprite.move(0, 10);
                        if (currentSprite.getY() > height - wall.getHeight()) {
                            if (width > 128) {
                                currentSprite.getFollower().nextFrame();
                                if (currentSprite.getFollower().getFrame() == 1) {
                                    currentSprite.getFollower().setPosition(currentSprite.getX() - 75,
                                        currentSprite.getY() - 75);
                                    mgr.append(currentSprite.getFollower());
                                }
                                currentSprite.getFollower().move(0, -2);

                                if (currentSprite.getFollower().getFrame() == 0) {
                                    currentSprite.getFollower().setFrame(0);
                                    mgr.remove(currentSprite.getFollower());
                                    currentSprite.setFrameSequence(flyFrames);
                                    currentSprite.setActive(true);
                                    currentSprite.hitsLeft = 4;
                                    currentSprite.speed = 5;
                                    currentSprite.baseY = Math.abs(random.nextInt() % heightRange)
                                            + currentSprite.getHeight();
                                    if (currentSprite.baseY > height - tower.getHeight()) {
                                        currentSprite.baseY = height - tower.getHeight();
                                    }
                                    // A hit type 5 swings up to baseY - 50, so a floor of 51 keeps
                                    // the top of that swing at y 1 or lower on the screen.
                                    if (currentSprite.baseY < 51) {
                                        currentSprite.baseY = 51;
                                    }
                                    currentSprite.setPosition(getWidth(), currentSprite.baseY);
                                    enemySet.removeElementAt(enemyIndex);
                                    enemySet.insertElementAt(currentSprite,
                                                             enemySet.size());
                                }
                            } else if (width <= 128) {
                                // Here the follower rises 10 pixels per pass for ticks 0 to 3.
                                // Setting -1 and then incrementing leaves 0 for the next fall.
                                if (currentSprite.followerTicks == 0) {
                                    currentSprite.getFollower().setPosition(currentSprite.getX(),
                                                                            currentSprite.getY());
                                    mgr.append(currentSprite.getFollower());
                                }
                                currentSprite.getFollower().move(0, -10);
                                if (currentSprite.followerTicks == 3) {
                                    currentSprite.followerTicks = -1;
                                    mgr.remove(currentSprite.getFollower());
                                    currentSprite.setFrameSequence(flyFrames);
                                    currentSprite.setActive(true);
                                    currentSprite.hitsLeft = 4;
                                    currentSprite.speed = 5;
                                    currentSprite.baseY = Math.abs(random.nextInt() % heightRange)
                                            + currentSprite.getHeight();
                                    if (currentSprite.baseY > height - tower.getHeight()) {
                                        currentSprite.baseY = height - tower.getHeight();
                                    }
                                    if (currentSprite.baseY < 51) {
                                        currentSprite.baseY = 51;
                                    }
                                    currentSprite.setPosition(getWidth(), currentSprite.baseY);
                                    enemySet.removeElementAt(enemyIndex);
                                    enemySet.insertElementAt(currentSprite,
                                                             enemySet.size());
                                }
                                currentSprite.followerTicks++;
                            }
                        }
                    }

                    // The explosion plays once per boss fall. It is appended next to the boss at
                    // index 1 and removed when it wraps to 0, which clears bossExplosionPending.
                    if (currentSprite.getType() == 6) {
                        if (bossExplosionPending) {
                            reactSprite.nextFrame();
                        }
                        if (reactSprite.getFrame() == 1) {
                            reactSprite.setPosition(currentSprite.getX() - 75,
                                currentSprite.getY() - 75);
                            mgr.append(reactSprite);
                        }
                        if (reactSprite.getFrame() == 0) {
                            mgr.remove(reactSprite);
                            reactSprite.setFrame(0);
                            bossExplosionPending = false;
                        }
                        if (currentSprite.enabled) {
                            currentSprite.nextFrame();
                        }
                        if (currentSprite.getFrame() == 12) {
                            currentSprite.enabled = false;
                        }

                        // A hit boss falls 3 pixels left and 8 down on each pass.
                        currentSprite.move(-3, 8);
                        // The reset waits for both conditions: off screen, and the explosion
                        // finished. It then rearms the explosion and allows the next boss.
                        if (currentSprite.getY() > height
                            && !bossExplosionPending) {
                            bossSpawnPending = false;
                            currentSprite.setFrameSequence(bossFrames);
                            currentSprite.setActive(true);
                            currentSprite.locked = false;
                            currentSprite.enabled = true;
                            bossExplosionPending = true;
                            bossReady = true;
                            mgr.remove(currentSprite);
                        }
                    }
                    // The smaller boss on narrow screens shows the follower for three passes,
                    // falls in the same way, and then waits for the next boss request.
                    if (currentSprite.getType() == 7) {
                        if (!currentSprite.locked) {
                            if (currentSprite.followerTicks == 0) {
                                currentSprite.getFollower().setPosition(currentSprite.getX(),
                                                                        currentSprite.getY());
                                mgr.append(currentSprite.getFollower());
                            }
                            if (currentSprite.followerTicks == 2) {
                                mgr.remove(currentSprite.getFollower());
                                currentSprite.followerTicks = -1;
                                currentSprite.locked = true;
                            }
                            currentSprite.getFollower().move(0, -2);
                            currentSprite.followerTicks++;
                        }

                        if (currentSprite.enabled) {
                            currentSprite.nextFrame();
                        }
                        if (currentSprite.getFrame() == 6) {
                            currentSprite.enabled = false;
                        }

                        currentSprite.move(-3, 8);
                        if (currentSprite.getY() > height
                            && currentSprite.locked) {
                            bossSpawnPending = false;
                            currentSprite.setFrameSequence(smallBossFrames);
                            currentSprite.setActive(true);
                            currentSprite.locked = false;
                            currentSprite.enabled = true;
                            bossReady = true;
                            mgr.remove(currentSprite);
                        }
                    }
                } else {
                    // An active type 5 with one hit left swings between baseY and baseY - 50. With
                    // speed 5 and baseY 100, y goes 95, 90 and so on to 50, reverses, and climbs
                    // back to 100. Each pass moves it 1 pixel left, plus 1 more at each turn.
                    if (currentSprite.getType() == 5 && currentSprite.hitsLeft == 1) {
                        currentSprite.move(-1, -currentSprite.speed);
                        if (currentSprite.getY() <=
                            currentSprite.baseY - 50) {
                            currentSprite.move(-1, 0);
                            currentSprite.speed = -currentSprite.speed;
                        }
                        if (currentSprite.getY() >=
                            currentSprite.baseY) {
                            currentSprite.move(-1, 0);
                            currentSprite.speed = -currentSprite.speed;
                        }
                    } else if (currentSprite.getType() == 3) {
                        // Type 3 moves left by stepX while swinging 30 pixels above its baseY.
                        currentSprite.move( -currentSprite.stepX,
                            -currentSprite.speed);
                        if (currentSprite.getY() <=
                            currentSprite.baseY - 30) {
                            currentSprite.move( -1, 0);
                            currentSprite.speed = -currentSprite.speed;
                        }
                        if (currentSprite.getY() >=
                            currentSprite.baseY) {
                            currentSprite.move( -1, 0);
                            currentSprite.speed = -currentSprite.speed;
                        }
                    } else if (currentSprite.getType() != 6) {
                        currentSprite.move( -currentSprite.stepX, 0);
                    } else if (bossSpawnPending) {
                        currentSprite.move( -currentSprite.stepX, 0);
                    }
                    currentSprite.nextFrame();
                }
                if (enemySet.elementAt(enemyIndex) != currentSprite) {
                    enemyIndex--;
                }
            }

            // enemySet grows only here, after the enemy loop. For example, going from limit 3 to 5
            // builds slots 3 and 4 (types 1 and 2) and keeps the first three enemies.
            if (levelUpPending) {
                enemyStart = enemyLimit;
                enemyLimit += 2;
                setUpEnemies();
                levelUpPending = false;
            }

            // The buffer is cleared to white before the layers are painted.
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            g.setColor(0x0000ff);

            // Moving bg to the end every frame keeps it as the back layer, behind anything appended
            // since. Not every LayerManager.append removes a layer that is already present, so
            // remove does, or the copies would pile up in front of the later layers.
            mgr.remove(bg);
            mgr.append(bg);

            // screen shake while a heavy enemy crashes down
            if (shaking) {
                // The view window alternates by one pixel at ticks 1, 2, 4, 6, 8 and 10 and is
                // reset at 12, so a shake lasts about twelve passes. A bullet's marker finishing
                // also sets shakeTicks back to 0, which restarts the count.
                if (shakeTicks == 1) {
                    mgr.setViewWindow(1, 1, width, height);
                }
                if (shakeTicks == 2) {
                    mgr.setViewWindow( -1, -1, width, height);
                }
                if (shakeTicks == 4) {
                    mgr.setViewWindow(1, 1, width, height);
                }
                if (shakeTicks == 6) {
                    mgr.setViewWindow( -1, -1, width, height);
                }
                if (shakeTicks == 8) {
                    mgr.setViewWindow(1, 1, width, height);
                }
                if (shakeTicks == 10) {
                    mgr.setViewWindow( -1, -1, width, height);
                }
                if (shakeTicks == 12) {
                    shakeTicks = 0;
                    shaking = false;
                    mgr.setViewWindow(0, 0, width, height);
                }
            }

            // mgr now holds bg at the back, so one paint call draws the whole scene.
            mgr.paint(g, 0, 0);

            // gameOverTicks is 0 on the pass that sets gameOver, so the save happens on the next
            // pass. It writes money, then a reset first-level state, so a later levelLoad starts
            // over.
            if (gameOver) {
                if (gameOverTicks == 1) {
                    saveMoney();
                    enemyLimit = 3;
                    score = 0;
                    level = 0;
                    bonusBullets = 0;
                    bullets = 30;
                    shieldHits = 0;
                    upgradedTower = false;
                    nextLevelScore = 3000;
                    nextBossScore = 3000;
                    tower.setFrame(0);
                    saveRecords();
                }

                // Removed on every pass. Removing a layer that is already gone does nothing.
                mgr.remove(tower);
                g.setColor(0xff0000);
                g.setFont(textFont);
                g.drawString("GAME OVER",
                             (width -
                              textFont.stringWidth("GAME OVER") >> 1),
                             height >> 1, 0);
                // At tick 40, about 3.2 seconds at 80 ms a pass, the loop stops and the midlet
                // shows its input form.
                if (gameOverTicks == 40) {
                    gameOver = false;
                    stop();
                    Runtime.getRuntime().gc();
                    midlet.showInputForm();
                }
            }

            // The bar turns from yellow to orange at 20 and to red at 40.
            if (powerBar < 20) {
                g.setColor(0xd6bc0c);
            }
            else if (powerBar >= 20 && powerBar < 40) {
                g.setColor(0xd6800c);
            }
            else if (powerBar >= 40) {
                g.setColor(0xdc3c05);
            }
            // The coloured part grows upward from 20 pixels above the tower top, and the white
            // part fills the rest of a 50 pixel column. With powerBar 30, colour runs from 50 to
            // 20 above the tower and white from 70 to 50.
            g.fillRect(10,
                       height - tower.getHeight() - 20 - powerBar,
                       8, powerBar);
            g.setColor(0xffffff);
            g.fillRect(10,
                       height - tower.getHeight() - 70,
                       8,
                       50 - powerBar);

            String scoreText = "Score:" + score;
            String bulletText = "Bullet:" + bullets;

            if (levelTextDirty) {
                lvString = "Lever:" + level;
                levelTextDirty = false;
            }

            g.setColor(0xffff00);
            // Only screenType 1 uses the large font. On smaller screens the small font keeps the
            // HUD from overlapping.
            if (screenType == 1) {
                g.setFont(textFont);
            }
            else {
                g.setFont(smallTextFont);
            }

            g.drawString(scoreText, 0, 0,
                         Graphics.TOP | Graphics.LEFT);
            g.drawString(bulletText, 0, 13,
                         Graphics.TOP | Graphics.LEFT);
            g.drawString(lvString, width,
                         0,
                         Graphics.TOP | Graphics.RIGHT);
            // The "Exit" and "Shop" labels sit in the bottom corners, and "Shop" is hidden while
            // the shop is open.
            g.drawString("Exit", width,
                         height, Graphics.BOTTOM | Graphics.RIGHT);

            if (!shopOpen) {
                g.drawString("Shop", 0,
                             height,
                             Graphics.BOTTOM | Graphics.LEFT);
            }

            // The "lever up" text rises 2 pixels per pass above the cannon, at offsets 2 to 18,
            // which is nine passes.
            if (levelUpOffset > 0) {
                g.setColor(0xff0000);
                g.drawString("lever up", cannon.getX(),
                             cannon.getY() - levelUpOffset,
                             Graphics.TOP | Graphics.LEFT);
            }
            else if (shopOpen) {
                stop();
                repaint();
            }

            flushGraphics();
            endTime = System.currentTimeMillis();
            int elapsed = (int) (endTime - frameStart);

            // A pass that already took 80 ms or more does not sleep. An interrupted sleep stops
            // the loop.
            if (elapsed < 80) {
                try {
                    java.lang.Thread.sleep(80 - elapsed);
                }
                catch (InterruptedException e) {
                    stop();
                }
            }

            // These counters advance after drawing, so a condition set during this pass is seen at
            // tick 0 when it is first drawn.
            if (shaking) {
                shakeTicks++;
            }
            if (towerCollapsing) {
                collapseTicks++;
            }
            if (gameOver) {
                gameOverTicks++;
            }
            if (shotInFlight) {
                flightTicks++;
            }

            if (showLevelUp) {
                levelUpOffset += 2;
                if (levelUpOffset == 20) {
                    levelUpOffset = 0;
                    showLevelUp = false;
                }
            }
            // Counts nominal frame time, not the real time each pass took.
            gcTimer += 80;
            if (gcTimer >= 5000) {
                Runtime.getRuntime().gc();
                gcTimer = 0;
            }
        }
    }

    /**
     * Maps the raw key code through KeyMapper and handles the result on the UI thread. Movement
     * and charging only set flags for run(), while shop actions change the game state directly and
     * repaint.
     */
    protected final void keyPressed(int keyCode) {
        int action = KeyMapper.getInstance().mapKey(keyCode);
        switch (action) {
            // Outside the shop, these actions save progress and money, stop the loop and return to
            // the menu. Inside the shop they do nothing.
            case -202:
            case 203:
                if (!shopOpen) {
                    saveRecords();
                    saveMoney();
                    stop();
                    Runtime.getRuntime().gc();
                    midlet.showMenu();
                }
                return;
            case -201:
            case 201:
                // Closing the shop clears the purchase highlights and starts a new loop thread,
                // unless the loop has not stopped yet. Opening it only sets the flag, and the
                // running loop stops itself once no level-up text is shown.
                if (shopOpen) {
                    purchased[0] = 0;
                    purchased[1] = 0;
                    purchased[2] = 0;
                    purchased[3] = 0;
                    shopOpen = !shopOpen;
                    if (mainGameThread == null) {
                        start();
                    }
                    return;
                }
                shopOpen = !shopOpen;
                return;
            // Up and down move the shop selection within 0 to 3, with repaint showing the new
            // highlight.
            case 221:
                if (shopOpen) {
                    if (shopSelection > 0) {
                        shopSelection--;
                    }
                    repaint();
                }
                return;
            case 222:
                if (shopOpen) {
                    if (shopSelection < itemCost.length - 1) {
                        shopSelection++;
                    }
                    repaint();
                }
                return;
            case 223:
                moveLeft = true;
                return;
            case 224:
                moveRight = true;
                return;
            // Outside the shop, this starts charging a shot. Inside the shop, it applies the
            // selected row.
            case 225:
                if (!shopOpen) {
                    charging = true;
                    return;
                }
                // The shield image and sprite are built once, on the first purchase. Each purchase
                // refills the shield to 5 hits and inserts it at index 2.
                if (shopSelection == 0) {
                    if (score >= 0) {
                        if (!shieldLoaded) {
                            if (screenType == 1) {
                                try {
                                    shieldImage = Image.createImage("/khien-64.png");
                                } catch (Exception e) {
                                    System.out.println(e.getMessage());
                                }
                                shieldSprite = new Sprite(shieldImage, 64, 64);
                            } else {
                                try {
                                    shieldImage = Image.createImage("/khien-50.png");
                                } catch (Exception e) {
                                    System.out.println(e.getMessage());
                                }
                                shieldSprite = new Sprite(shieldImage, 50, 50);
                            }
                            shieldLoaded = true;
                        }
                        shieldHits = 5;
                        shieldActive = true;
                        shieldSprite.setPosition(0, cannon.getY());
                        shieldSprite.setFrameSequence(eightFrames);
                        mgr.insert(shieldSprite, 2);
                        score += 5000;
                        nextBossScore -= 5000;
                        purchased[0] = 1;
                    }
                }
                else if (shopSelection == 1) {
                    if (score >= 0) {
                        // Repair puts the tower back to its undamaged first frame.
                        tower.setFrame(0);
                        score += 5000;
                        nextBossScore -= 5000;
                        purchased[1] = 1;
                    }
                }
                else if (shopSelection == 2) {
                    // The first upgrade swaps in the 17-frame tower, whose damage limit is 13 and
                    // collapse frame 16. Later purchases only repair. The tower goes back in at
                    // index 1, behind the front layer.
                    if (money >= 0) {
                        purchased[2] = 1;
                        mgr.remove(tower);
                        if (screenType == 1) {
                            try {
                                if (!upgradedTower) {
                                    sharedImage = Image.createImage("/tower240new.png");
                                    tower = new Sprite(sharedImage, 60, 100);
                                    tower.setPosition(0, height - 100);
                                    tower.setFrameSequence(newTowerFrames);
                                    collapseFrame = 16;
                                    tower.setFrame(0);
                                    maxDamageFrame = 13;
                                    upgradedTower = true;
                                } else {
                                    tower.setFrame(0);
                                }
                            } catch (Exception e) {
                                System.out.println(e.getMessage());
                            }
                        } else if (screenType == 2) {
                            try {
                                if (!upgradedTower) {
                                    sharedImage = Image.createImage("/tower176new.png");
                                    tower = new Sprite(sharedImage, 42, 70);
                                    tower.setPosition(0, height - 70);
                                    tower.setFrameSequence(newTowerFrames);
                                    tower.setFrame(0);
                                    collapseFrame = 16;
                                    maxDamageFrame = 13;
                                    upgradedTower = true;
                                } else {
                                    tower.setFrame(0);
                                }
                            } catch (Exception e) {
                                System.out.println(e.getMessage());
                            }
                        } else if (screenType == 3) {
                            try {
                                if (!upgradedTower) {
                                    sharedImage = Image.createImage("/tower128new.png");
                                    tower = new Sprite(sharedImage, 42, 50);
                                    tower.setPosition(0, height - 50);
                                    tower.setFrameSequence(newTowerFrames);
                                    tower.setFrame(0);
                                    collapseFrame = 16;
                                    maxDamageFrame = 13;
                                    upgradedTower = true;
                                } else {
                                    tower.setFrame(0);
                                }
                            } catch (Exception e) {
                                System.out.println(e.getMessage());
                            }
                        }
                        mgr.insert(tower, 1);
                        money += 100;
                    }
                }
                else if (shopSelection == 3 && money >= 0) {
                    // Adds 20 bought shots and switches shooting to use them first.
                    purchased[3] = 1;
                    bonusBullets += 20;
                    buyBullet = true;
                    money += 100;
                }
                // Refreshes the overlay, since the loop is stopped while the shop is open.
                repaint();
                return;
            default:
                return;
        }
    }

    /**
     * Clears the flags that keyPressed set. Releasing fire lets run() launch the loaded shot on
     * its next pass.
     */
    protected final void keyReleased(int keyCode) {
        int action = KeyMapper.getInstance().mapKey(keyCode);
        switch (action) {
            case 223:
                moveLeft = false;
                return;
            case 224:
                moveRight = false;
                return;
            case 225:
                charging = false;
                return;
            default:
                return;
        }
    }

    /**
     * Creates enemies for slots enemyStart..enemyLimit-1 and adds them to enemySet, keeping
     * existing ones. Up to 128 wide, type 6 becomes a 40 px type 7. All enemies share the
     * single dollarSprite follower. An index past currentWave's 17 entries throws, and the catch
     * ends the loop there.
     */
    private void setUpEnemies() {
        try {
        for (int enemyIds = enemyStart; enemyIds < enemyLimit; enemyIds++) {
            // Each slot's type picks a picture, which is loaded on first use in this game.
            if (currentWave[enemyIds] == 1) {
             loadImage(1);
             enemyImage = enemyPicture1;
            }
            else if (currentWave[enemyIds] == 2) {
             loadImage(2);
             enemyImage = enemyPicture2;
            }
            else if (currentWave[enemyIds] == 3) {
             loadImage(3);
              enemyImage = enemyPicture3;
            }
            else if (currentWave[enemyIds] == 4) {
             loadImage(4);
              enemyImage = enemyPicture4;}
            else if (currentWave[enemyIds] == 5) {
             loadImage(5);
              enemyImage = enemyPicture5;
            }
            else if (currentWave[enemyIds] == 6) {
             loadImage(6);
              enemyImage = enemyPicture6;
            }

            // Frame sizes per type. Large screens use 16x16 for types 1 and 2, 16x32 for type 3,
            // 32 for type 4 and 48 for type 5, and other screens use three quarters or two thirds
            // of these.
            if (currentWave[enemyIds] == 1||currentWave[enemyIds] == 2) {
             if (screenType == 1){
              currentSprite = new SpriteUnit(enemyImage, 16,
                                             16,
                                             currentWave[enemyIds]);
          }else{
               currentSprite = new SpriteUnit(enemyImage, 12,
                 12,
                 currentWave[enemyIds]);
          }
            }

           else if (currentWave[enemyIds] == 3) {
          if (screenType == 1){
              currentSprite = new SpriteUnit(enemyImage, 16,
                                             32,
                                             currentWave[enemyIds]);
           }else{
           currentSprite = new SpriteUnit(enemyImage, 12,
                                      24,
                                      currentWave[enemyIds]);
                }
            }

            else if (currentWave[enemyIds] == 4) {
           if (screenType == 1){
 currentSprite = new SpriteUnit(enemyImage, 32,
                                             32,
                                             currentWave[enemyIds]);
           }else{
  currentSprite = new SpriteUnit(enemyImage, 24,
                                      24,
                                      currentWave[enemyIds]);
              }
            }
            else if (currentWave[enemyIds] == 5) {
           if (screenType == 1){
  currentSprite = new SpriteUnit(enemyImage, 48,
                                             48,
                                             currentWave[enemyIds]);
             }else{
    currentSprite = new SpriteUnit(enemyImage, 32,
                                              32,
                                              currentWave[enemyIds]);
               }
           }
            else if (currentWave[enemyIds] == 6) {
      if (width <= 128){
      currentSprite = new SpriteUnit(enemyImage, 40, 40, 7);
      }else{
      currentSprite = new SpriteUnit(enemyImage, 60, 60, currentWave[enemyIds]);
               }
            }

            // setFollower shares the one dollarSprite, so followers of different enemies cannot
            // play at the same time without moving each other.
            currentSprite.setFollower(dollarSprite);
            // Type 6 is neither placed nor added to mgr here; run() places it when a boss is
            // requested. Type 7 is placed at once, like the small enemies.
            if (currentSprite.getType() != 6) {
                // For a 16 pixel enemy on a 240x320 screen, y is 16 to 215, capped at the tower's
                // top of 220.
                currentSprite.baseY = (Math.abs(random.nextInt() % heightRange));
                currentSprite.baseY += currentSprite.getHeight();

                if (currentSprite.baseY > height - tower.getHeight()) {
                    currentSprite.baseY = height - tower.getHeight();
                }

                 if (currentSprite.getType()==5 && currentSprite.baseY < 51){
                    currentSprite.baseY = 51;
                 }

                // Placed so that its whole frame is inside the right edge.
                currentSprite.setPosition(width-currentSprite.getWidth(),  currentSprite.baseY);
                mgr.append(currentSprite);
            }
            // Every enemy joins enemySet, including type 6, which is not yet in mgr.
            enemySet.addElement(currentSprite);
        }
        }
        catch (Exception e) {}

    }

    /**
     * Draws the shop overlay while the shop is open. Otherwise it draws the off-screen buffer that
     * run() fills, since flushGraphics repaints through this method. Rows sit at -20, +6, +30 and
     * +54 from a centre computed with the width of "Shop". A bought item shows darker red when
     * selected.
     */
    public final void paint(Graphics g) {
        if (shopOpen) {
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
            String moneyText = "Money: " + money + "$";
            String scoreText = "Score: " + score;
            g.setColor(0xffff00);
            // Screens 128 pixels wide or less draw the top line in the Graphics object's current
            // font.
            if (width > 128) {
                g.setFont(textFont);
            }

            g.drawString(scoreText, 0,  0,
                         Graphics.TOP | Graphics.LEFT);
            g.drawString(moneyText,
                         width,
                         0,
                         Graphics.TOP | Graphics.RIGHT);
            g.drawString("Resume",
                         0,
                         height,
                         Graphics.BOTTOM | Graphics.LEFT);

            g.setColor(0xff0000);

            // The shift applies to the whole difference. If "Shop" is 40 pixels wide on a 240x320
            // screen, the icon is at (100, 120), the title at y 86, and the prices at x 146 on
            // rows 120, 146, 170 and 194.
            shopIcon.setPosition((width - textFont.stringWidth("Shop") >> 1),
                           ( ( (height - textFont.stringWidth("Shop") >> 1) -
                             20)));
            shopIcon.paint(g);

            g.drawString("Shop",
                         (width - textFont.stringWidth("Shop") >> 1),
                         ( ( (height - textFont.stringWidth("Shop") >> 1) -
                             54)),
                         0);
            g.setFont(Font.getDefaultFont());

            // The selected row is red, or dark red if already bought in this shop visit, and the
            // other rows are yellow.
            for (int item = 0; item < 4; item++) {
                if (shopSelection == item) {
                    if (purchased[item] == 1) {
                        g.setColor(0x800000);
                    }
                    else {
                        g.setColor(0xff0000);
                    }
                }
                else {
                    g.setColor(0xffff00);
                }
                if (item == 0) {
                    g.drawString(itemCost[0],
                                 width / 2 + shopIcon.getWidth(),
                                 ( ( (height - textFont.stringWidth("Shop") >> 1) -
                                    20)),
                                 0);
                }
                if (item == 1) {
                    g.drawString(itemCost[1],
                                 width / 2 + shopIcon.getWidth(),
                                 ( ( (height - textFont.stringWidth("Shop") >> 1) +
                                    6)),
                                 0);
                }

                if (item == 2) {
                    g.drawString(itemCost[2],
                                 width / 2 + shopIcon.getWidth(),
                                 ( ( (height - textFont.stringWidth("Shop") >> 1) +
                                    30)),
                                 0);
                }
                if (item == 3) {
                    g.drawString(itemCost[3],
                                 width / 2 + shopIcon.getWidth(),
                                 ( ( (height - textFont.stringWidth("Shop") >> 1) +
                                    54)),
                                 0);
                }
            }

            System.gc();
        } else {
            // Draws the off-screen buffer, which keeps the game scene visible whenever the shop is
            // closed.
            super.paint(g);
        }
    }

    /**
     * Writes n big-endian into bytes 0 to 3 and leaves bytes 4 to 7 as they were. For example,
     * 3000 becomes 0, 0, 11, -72 (184 as a signed byte).
     */
    private static void writeIntToByteArray(int n,
                                            byte[] bs) {
        bs[3] = (byte) n;
        bs[2] = (byte) (n >>> 8);
        bs[1] = (byte) (n >>> 16);
        bs[0] = (byte) (n >>> 24);
    }

    /**
     * Rebuilds the int from bytes 0 to 3. A negative byte adds 256 to get its unsigned value: 0,
     * 0, 11, -72 gives 11 × 256 + 256 - 72 = 3000. Negative ints come back through the same
     * wrap-around.
     */
    static int readIntFromByteArray(byte[] bs) {
        int n = 0;

        for (int i = 0; i < 4; i++) {
            if (bs[i] < 0) {
                n = (n << 8) + 256 + bs[i];
            }
            else {
                n = (n << 8) + bs[i];
            }
        }
        return n;
    }

    /**
     * Writes the ten progress values as 8-byte records, updating ids 1 to 10 when records exist
     * and adding them otherwise, then closes the store. An exception prints its message and skips
     * the remaining writes.
     */
    private void saveRecords() {
        try {
            // Updating by id assumes all ten records exist, which holds once the add branch has
            // run on this store.
            if (scoreStorage.getNumRecords() != 0) {

                writeIntToByteArray(score, tmp);
                scoreStorage.setRecord(1, tmp, 0, 8);
                writeIntToByteArray(bullets, tmp);
                scoreStorage.setRecord(2, tmp, 0, 8);
                writeIntToByteArray(level, tmp);
                scoreStorage.setRecord(3, tmp, 0, 8);
                 writeIntToByteArray(enemyLimit, tmp);
                scoreStorage.setRecord(4, tmp, 0, 8);
                 writeIntToByteArray(nextLevelScore, tmp);
                scoreStorage.setRecord(5, tmp, 0, 8);
                 writeIntToByteArray(nextBossScore, tmp);
                scoreStorage.setRecord(6, tmp, 0, 8);
                writeIntToByteArray(bonusBullets, tmp);
                scoreStorage.setRecord(7, tmp, 0, 8);
                writeIntToByteArray(tower.getFrame(), tmp);
                scoreStorage.setRecord(8, tmp, 0, 8);
                writeIntToByteArray(shieldHits, tmp);
                scoreStorage.setRecord(9, tmp, 0, 8);
                // Only byte 0 is set for the upgrade flag. Bytes 1 to 7 still hold the shieldHits
                // encoding, and levelLoad reads only byte 0.
                if (upgradedTower){tmp[0] = 1;}else{tmp[0] = 0;}
                scoreStorage.setRecord(10, tmp, 0, 8);

            }
            else if (scoreStorage.getNumRecords() == 0) {

                writeIntToByteArray(score, tmp);
                scoreStorage.addRecord(tmp, 0, 8);
                writeIntToByteArray(bullets, tmp);
                scoreStorage.addRecord(tmp, 0, 8);
                writeIntToByteArray(level, tmp);
                scoreStorage.addRecord(tmp, 0, 8);
                 writeIntToByteArray(enemyLimit, tmp);
                scoreStorage.addRecord(tmp, 0, 8);
                 writeIntToByteArray(nextLevelScore, tmp);
                scoreStorage.addRecord(tmp, 0, 8);
                 writeIntToByteArray(nextBossScore, tmp);
                scoreStorage.addRecord(tmp, 0, 8);
                writeIntToByteArray(bonusBullets, tmp);
                scoreStorage.addRecord(tmp, 0, 8);
                writeIntToByteArray(tower.getFrame(), tmp);
                scoreStorage.addRecord(tmp, 0, 8);
                writeIntToByteArray(shieldHits, tmp);
                scoreStorage.addRecord(tmp, 0, 8);
                if (upgradedTower){tmp[0] = 1;}else{tmp[0] = 0;}
                scoreStorage.addRecord(tmp, 0, 8);
            }
            scoreStorage.closeRecordStore();
        }
        catch (Exception e) {System.out.println(e.getMessage());}
    }

    /**
     * Money comes from record 1, or is 0 when the store is empty. A failure prints its message and
     * keeps the current value.
     */
    private void loadMoney() {
        try {
            if (moneyStorage.getNumRecords() != 0) {
                tmp = moneyStorage.getRecord(1);
                money = readIntFromByteArray(tmp);
            }else{
                money = 0;
            }
        }
        catch (Exception e) {System.out.println(e.getMessage());}
    }

    /**
     * Updates record 1, or adds it when the store is empty. The store is closed afterwards.
     */
    private void saveMoney() {
        try {
            if (moneyStorage.getNumRecords() != 0) {

             writeIntToByteArray(money, tmp);
             moneyStorage.setRecord(1, tmp, 0, 8);

            }else{
             writeIntToByteArray(money, tmp);
             moneyStorage.addRecord(tmp, 0, 8);
            }

            moneyStorage.closeRecordStore();
        }
        catch (Exception e) {System.out.println(e.getMessage());}
    }

    /**
     * The loop ends at its next check without being waited for. The null thread also tells the
     * shop's Resume to start a new one.
     */
    public final void stop() {
        running = false;
        mainGameThread = null;
    }

}
