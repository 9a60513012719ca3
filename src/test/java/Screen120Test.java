/**
 * Runs every ScreenTest check with the game on a 120x160 screen.
 */
public class Screen120Test extends ScreenTest {

    public Screen120Test() throws Exception {
        super(120, 160);
    }
}
