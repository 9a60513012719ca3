import java.util.TimerTask;

/**
 * Animates the menu frame every 100 ms: animOffset (0..11) runs the light along the frame bars and
 * phase (0..7) runs it along the side bars.
 */
final class FrameTask extends TimerTask {

    private final MainCanvas canvas;

    FrameTask(final MainCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        if (this.canvas.isShown()) {
            if (this.canvas.animOffset < 11) {
                ++this.canvas.animOffset;
            }
            else {
                this.canvas.animOffset = 0;
            }
            if (this.canvas.phase < 7) {
                ++this.canvas.phase;
            }
            else {
                this.canvas.phase = 0;
            }
            this.canvas.repaint();
        }
    }

}
