/*
 * Each run, while the list canvas is on screen, it steps the canvas's pulseIndex and blinkIndex
 * and requests a full repaint.
 */
import java.util.TimerTask;

final class RepaintTask extends TimerTask {

    private final ItemListCanvas canvas;

    RepaintTask(final ItemListCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        if (this.canvas.isShown()) {
            // Each counter cycles through 11 values, and 10 wraps back to 0.
            if (this.canvas.pulseIndex < 10) {
                ++this.canvas.pulseIndex;
            }
            else {
                this.canvas.pulseIndex = 0;
            }
            if (this.canvas.blinkIndex < 10) {
                ++this.canvas.blinkIndex;
            }
            else {
                this.canvas.blinkIndex = 0;
            }
            this.canvas.repaint(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        }
    }

}
