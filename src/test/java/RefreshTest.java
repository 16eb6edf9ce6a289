/*
 * Checks that a catalogue with a higher version refreshes the MIDlet's cache. After the first
 * start, the settings hold version 1 and stores CA0 and CA1 hold the thumbnails of both
 * categories. After exiting and restarting against data rewritten to version 2 without card 202,
 * the version and the dropped thumbnail follow, and the kept one is not downloaded again.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RefreshTest {
    /** The catalogue version that the MIDlet's settings (record store H) hold, 0 before any. */
    private static int savedVersion() throws Exception {
        RecordStore settings = RecordStore.openRecordStore("H", true);
        try {
            if (settings.getNumRecords() == 0) {
                return 0;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(settings.getRecord(1)));
            in.readBoolean();
            in.readUTF();
            in.readBoolean();
            in.readUTF();
            in.readUTF();
            return in.readInt();
        } finally {
            // MIDP keeps a record store open until it is closed as often as it was opened, so the
            // close sits in finally.
            settings.closeRecordStore();
        }
    }

    @Test
    public void aNewerCatalogueCachesEveryThumbnailDropsUnlistedOnesAndSavesTheSettings() throws Exception {
        Phone phone = new Phone();
        phone.start(phone.data());
        phone.waitForScreen(1);
        Phone.waitFor(() -> savedVersion() == 1);
        assertEquals(Arrays.asList("201", "202"), Phone.keys("CA0"));
        assertEquals(Arrays.asList("301", "302"), Phone.keys("CA1"));
        // RIGHT_SOFT then FIRE ends the MIDlet; waiting until no MIDlet runs makes the restart
        // begin from a stopped one.
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.midlet() == null);
        phone.data("\nversion=1", "\nversion=2", "card=202|Tårta och ballonger åt dig|10 kr|31/12/27\n", "");
        phone.restart();
        phone.waitForScreen(1);
        Phone.waitFor(() -> savedVersion() == 2);
        assertEquals(Arrays.asList("201"), Phone.keys("CA0"));
        // One fetch across both starts: the refresh kept 201's cached thumbnail instead of
        // fetching it anew.
        assertEquals(1, phone.asked("id=201&f=75thumb.png"));
    }
}
