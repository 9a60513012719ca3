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
        final SplashCanvas canvas = this.canvas;
        if (canvas.introStep <= BRIGHT_STEPS) {
            for (int i = 0; i < 3; ++i) {
                canvas.logoColor[i] = 255 * canvas.introStep / BRIGHT_STEPS;
                canvas.textColor[i] = 255 * canvas.introStep / BRIGHT_STEPS;
            }
        }
        else if (canvas.introStep == LOGO_STEPS) {
            canvas.logoMode = 0;
        }
        else if (canvas.introStep == TITLE_STEPS) {
            canvas.textMode = -1;
        }
        ++canvas.introStep;
        canvas.repaint();
    }

}
