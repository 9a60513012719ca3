/**
 * Runs every ScreenTest check with the game on a 240x320 screen.
 */
public class Screen240Test extends ScreenTest {

    public Screen240Test() throws Exception {
        super(240, 320);
    }
}
