/*
 * Checks the byte layouts of BasicInfo and KeyConfig built straight from byte arrays, with no
 * device involved.
 */
package caltavo.kissb.com.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The byte layouts the earbuds and the app share: BasicInfo and KeyConfig. */
@RunWith(RobolectricTestRunner.class)
public class PayloadLayoutTest {

    @Test
    public void basicInfoReadsBothMacsAndBigEndianVersions() {
        // Six left MAC bytes, six right MAC bytes, then two 16-bit versions high byte first:
        // 0x01,0x07 reads as 0x0107 and 0x00,0xFF as 0xFF.
        byte[] data = {0x11, 0x22, 0x33, (byte) 0xAA, (byte) 0xBB, 0x0C,
                0x11, 0x22, 0x33, (byte) 0xAA, (byte) 0xBB, 0x0D,
                0x01, 0x07, 0x00, (byte) 0xFF};
        BasicInfo info = new BasicInfo(data);
        assertEquals("11:22:33:AA:BB:0C", info.getLeftMac());
        assertEquals("11:22:33:AA:BB:0D", info.getRightMac());
        assertEquals(0x0107, info.getLeftVersion());
        assertEquals(0xFF, info.getRightVersion());
        assertTrue(info.isLeftEarbud("11:22:33:AA:BB:0C"));
    }

    @Test
    public void keyConfigRoundTripsThroughItsBytes() {
        byte[] data = new byte[16];
        // Puts 1 to 8 in the odd bytes and leaves the even bytes zero, so the round trip must keep
        // every byte in its place.
        for (int i = 0; i < 16; i += 2) {
            data[i + 1] = (byte) (i / 2 + 1);
        }
        KeyConfig config = new KeyConfig(data);
        assertArrayEquals(data, config.getBytes());
    }

    @Test
    public void keyFunctionAlreadyInTheOriginBitsIsWrittenAsItself() {
        byte[] data = new byte[16];
        // Byte 3 holds 0x0C before the change; after left double-click is set to 0x04 and the
        // config is rebuilt from its bytes, 0x04 must be read back.
        data[3] = 0x0C;
        KeyConfig config = new KeyConfig(data);
        config.setLeftDoubleClick(0x04);
        assertEquals(0x04, new KeyConfig(config.getBytes()).getLeftDoubleClick());
    }
}
