/*
 * Checks OTA's firmware splitting, package stepping and CRC-16, using temporary files of zero
 * bytes and an OTA built with null for its first two arguments.
 */
package it.sollania.bluetoothservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OtaTest {

    /**
     * Writes a temporary file of the given size and loads it into an OTA that splits it into
     * packages of packageLength bytes.
     */
    private static OTA firmware(int bytes, int packageLength) throws Exception {
        File file = File.createTempFile("firmware", ".bin");
        Files.write(file.toPath(), new byte[bytes]);
        OTA ota = new OTA(null, null, packageLength);
        ota.setOTAfile(file);
        ota.fileToByteArray();
        return ota;
    }

    @Test
    public void firmwareIsSplitIntoWholePackagesPlusOneForTheRemainderAndAMissingFileFails() throws Exception {
        // Whole packages plus one for any remainder: 32/16 gives 2, 33/16 gives 2 + 1 = 3, and
        // 257/256 gives 1 + 1 = 2.
        assertEquals(2, firmware(32, 16).getPackageNumber());
        assertEquals(3, firmware(33, 16).getPackageNumber());
        assertEquals(2, firmware(257, 256).getPackageNumber());
        OTA missing = new OTA(null, null, 16);
        missing.setOTAfile(new File("no-such-firmware.bin"));
        assertThrows(UncheckedIOException.class, missing::fileToByteArray);
    }

    @Test
    public void packagesRunOutAfterTheLast() throws Exception {
        OTA ota = firmware(20, 16);
        assertTrue(ota.hasNextPackage());
        assertFalse(ota.isLast());
        // Twenty bytes make two packages, indexed 0 and 1: index 1 is the last, index 2 has none
        // left, and an empty file has none from the start.
        ota.currentPackage = 1;
        assertTrue(ota.hasNextPackage());
        assertTrue(ota.isLast());
        ota.currentPackage = 2;
        assertFalse(ota.hasNextPackage());
        assertFalse(firmware(0, 16).hasNextPackage());
    }

    @Test
    public void crc16CoversThePacketWithoutItsLastTwoBytes() throws Exception {
        byte[] packet = "123456789??".getBytes(StandardCharsets.US_ASCII);

        // The trailing "??" stands in the place of the two CRC bytes and is left out, so the sum
        // covers "123456789", whose CRC-16/MODBUS value is 0x4B37.
        assertEquals(0x4B37, firmware(0, 16).crc16(packet));
    }
}
