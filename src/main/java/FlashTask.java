import java.util.TimerTask;

/**
 * Plays the splash every 150 ms: the logo and its text brighten over the first steps, then the
 * intro text replaces the logo, then its second line shows. Only the fire key ends the splash.
 */
final class FlashTask extends TimerTask {

    private static final int BRIGHT_STEPS = 10;
    private static final int LOGO_STEPS = 20;
    private static final int TITLE_STEPS = 30;

    private final SplashCanvas canvas;

    FlashTask(final SplashCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        if (this.canvas.introStep <= BRIGHT_STEPS) {
            for (int i = 0; i < 3; ++i) {
                this.canvas.logoColor[i] = 255 * this.canvas.introStep / BRIGHT_STEPS;
                this.canvas.textColor[i] = 255 * this.canvas.introStep / BRIGHT_STEPS;
            }
        }
        else if (this.canvas.introStep == LOGO_STEPS) {
            this.canvas.logoMode = 0;
        }
        else if (this.canvas.introStep == TITLE_STEPS) {
            this.canvas.textMode = -1;
        }
        ++this.canvas.introStep;
        this.canvas.repaint();
    }

}
