/**
 * Runs every ScreenTest check with the game on a 128x160 screen.
 */
public class Screen128Test extends ScreenTest {

    public Screen128Test() throws Exception {
        super(128, 160);
    }
}
