import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. It shows the splash, loads the shared images when the splash ends, and
 * switches between the menu, a game and the score form.
 */
public final class GameMIDlet extends MIDlet {

    /** The full-screen width, set by SplashCanvas; it picks the image sizes. */
    int width;
    /** Set by the menu: true resumes the saved game, false starts a new one. */
    boolean continues;
    Image towerImage;
    Image backgroundImage;
    Image wallImage;
    /** explosion dropped by a boss */
    Image explosionImage;
    /** boss hit effect on the tower */
    Image bossImage;
    /** hit effect on a boss */
    Image reactImage;
    Image bulletImage;
    /** dollar shown by a shot-down enemy */
    Image dollarImage;
    Image bulletPlusImage;
    Image bloodPlusImage;
    Image targetImage;
    Image shopIconImage;
    Image bombImage;
    /** Made once and kept, so its language and sound settings last. */
    private MainCanvas mainCanvas;

    protected final void startApp() {
        Display.getDisplay(this).setCurrent(new SplashCanvas(this));
    }

    protected final void pauseApp() {
    }

    public final void destroyApp(final boolean unconditional) {
        this.notifyDestroyed();
    }

    /**
     * Loads the images that every game reads. Screens 200 px wide and up take the 240 files,
     * 129..199 the 176 files and narrower screens the 128 files; the rest have one size.
     */
    final void init() {
        final String size = this.width >= 200 ? "240" : this.width > 128 ? "176" : "128";
        final String small = this.width > 128 ? "" : "128";
        try {
            this.towerImage = Image.createImage("/tower" + size + ".png");
            this.backgroundImage = Image.createImage("/background" + size + ".png");
            this.wallImage = Image.createImage("/wall" + size + ".png");
            this.bulletImage = Image.createImage("/bullet" + size + ".png");
            this.explosionImage = Image.createImage("/bm" + small + ".png");
            this.dollarImage = Image.createImage("/ds" + small + ".png");
            this.bossImage = Image.createImage("/bno.png");
            this.reactImage = Image.createImage("/bn.png");
            this.bulletPlusImage = Image.createImage("/bulletplus.png");
            this.bloodPlusImage = Image.createImage("/bloodplus.png");
            this.targetImage = Image.createImage("/target.png");
            this.shopIconImage = Image.createImage("/shop.png");
            this.bombImage = Image.createImage("/shift.png");
        }
        catch (IOException ex) {
            System.out.println(ex.getMessage());
        }
    }

    final void showMenu() {
        if (this.mainCanvas == null) {
            this.mainCanvas = new MainCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.mainCanvas);
    }

    /**
     * Each game gets a new screen: a save closes its record stores, and its enemy set only grows.
     */
    final void showGame() {
        final ExitHandler game = new ExitHandler(this);
        this.mainCanvas.setExitHandler(game);
        if (this.continues) {
            game.levelLoad();
        }
        else {
            game.newGame();
        }
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    final void showInputForm() {
        Display.getDisplay(this).setCurrent(this.mainCanvas.getScoreForm());
    }
}
