/*
 * Checks KeyMapper.mapKey on pairs of input and expected code: -1 to -5 and digits 2, 8, 4, 6, 5
 * give 221 to 225, -6 and -7 give -201 and -202, others pass through.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class KeyMapperTest {

    @Test
    public void deviceKeysAndKeypadDigitsMapToGameCodesAndOthersPassThrough() {
        final int[][] keys = {{-1, 221}, {'2', 221}, {-2, 222}, {'8', 222}, {-3, 223}, {'4', 223}, {-4, 224}, {'6', 224},
                              {-5, 225}, {'5', 225}, {-6, -201}, {-7, -202}, {'1', '1'}, {-8, -8}};
        for (int i = 0; i < keys.length; ++i) {
            assertEquals(keys[i][1], KeyMapper.getInstance().mapKey(keys[i][0]));
        }
    }
}
