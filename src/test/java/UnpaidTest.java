import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** No SMS network: the order never goes out, so Add 500$ adds nothing. */
public class UnpaidTest {

    @Test
    public void add500UnpaidAddsNothing() throws Exception {
        final MainCanvas menu = Emulator.startGameToMenu(240, 320);
        Emulator.choose(menu, 2);
        Thread.sleep(1000);
        assertEquals(0, RecordStore.openRecordStore("money", true).getNumRecords());
    }
}
