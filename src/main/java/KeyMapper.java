/**
 * Turns the device's key codes into the codes the canvases switch on: up 221, down 222, left 223,
 * right 224, fire 225, left soft -201 and right soft -202. The keypad digits 2, 8, 4, 6 and 5 act
 * as up, down, left, right and fire. Any other code passes through unchanged.
 */
public final class KeyMapper {

    private static KeyMapper instance;

    private KeyMapper() {
    }

    public static synchronized KeyMapper getInstance() {
        if (KeyMapper.instance == null) {
            KeyMapper.instance = new KeyMapper();
        }
        return KeyMapper.instance;
    }

    public final int mapKey(final int keyCode) {
        switch (keyCode) {
            case -1:
            case '2':
                return 221;
            case -2:
            case '8':
                return 222;
            case -3:
            case '4':
                return 223;
            case -4:
            case '6':
                return 224;
            case -5:
            case '5':
                return 225;
            case -6:
                return -201;
            case -7:
                return -202;
            default:
                return keyCode;
        }
    }
}
