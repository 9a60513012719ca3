/**
 * Runs every ScreenTest check with the game on a 176x220 screen.
 */
public class Screen176Test extends ScreenTest {

    public Screen176Test() throws Exception {
        super(176, 220);
    }
}
