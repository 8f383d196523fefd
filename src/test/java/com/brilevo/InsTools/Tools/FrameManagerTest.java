/*
 * Tests of the FrameManager singleton's byte utilities: the CRC-16/XMODEM checksum and its check
 * on whole frames, adding and stripping frame framing, hex and integer conversions, cutting
 * firmware fields out of a hex string, and converting InS time stamps. Each check uses known
 * inputs with hand-worked outputs.
 */
package com.brilevo.InsTools.Tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HexFormat;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FrameManagerTest {

    private final FrameManager frames = FrameManager.getInstance();

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    @Test
    public void crcIsCrc16XmodemOverLengthAndPayload() {
        // CRC-16/XMODEM check value of "123456789" is 0x31C3; 0xFF checks a byte with the high bit set.
        assertArrayEquals(hex("31C3"), frames.transformCRC("123456789".getBytes()));
        // Empty input returns the initial value 0x0000, because no byte is processed.
        assertArrayEquals(hex("1EF0"), frames.transformCRC(hex("FF")));
        assertArrayEquals(hex("0000"), frames.transformCRC(new byte[0]));

        // A 10-byte frame whose CRC is valid; changing byte 3 from 02 to 03 must make the check
        // fail.
        byte[] frame = hex("FF015A02000103010304");
        assertTrue(frames.isCRCValid(frame));
        frame[3] = 0x03;
        assertFalse(frames.isCRCValid(frame));
        assertFalse(frames.isCRCValid(hex("FF0100000001")));
    }

    @Test
    public void contentGetsItsLengthAndCleanFrameGivesThePayloadBack() {
        // The length byte counts itself: three payload bytes give 04, and an empty payload gives
        // 01.
        assertArrayEquals(hex("040A0B0C"), frames.CompleteContent(hex("0A0B0C")));
        assertArrayEquals(hex("01"), frames.CompleteContent(new byte[0]));

        assertArrayEquals(hex("0103"), frames.cleanFrame(hex("FF015A02000103010304")));
        // The content length is checked against the bytes actually present: with 01 04 the frame
        // yields an empty payload, but a lone trailing 01 or a bare FF gives null.
        assertArrayEquals(new byte[0], frames.cleanFrame(hex("FF0100000001" + "0104")));
        assertNull(frames.cleanFrame(hex("FF0100000001" + "01")));
        assertNull(frames.cleanFrame(hex("FF")));
    }

    @Test
    public void hexAndIntegerConversions() {
        // Spaces and tabs are skipped, digits may be upper or lower case, and FF becomes the
        // signed byte -1.
        assertArrayEquals(new byte[]{1, -1, 0x7F}, frames.HexStr2byte("01 ff\t7F"));
        // "0AB1C" has five digits; the unpaired final C is dropped, leaving 0A B1.
        assertArrayEquals(new byte[]{0x0A, (byte) 0xB1}, frames.hex_to_byte_ws_2("0AB1C"));
        assertEquals(-1, frames.hexToByte("FF"));
        assertEquals("0A", frames.int_to_hex_string(10));
        assertEquals("AB", frames.int_to_hex_string(171));
        // byteArrayToHexString writes lower case while byteToHexString and int_to_hex_string write
        // upper case, always two digits per byte.
        assertEquals("0aff00", frames.byteArrayToHexString(new byte[]{0x0A, -1, 0}));
        assertEquals("0A", frames.byteToHexString((byte) 0x0A));
        assertEquals("C8", frames.byteToHexString((byte) 0xC8));

        // bytesToInteger reads the first two bytes little-endian and unsigned: 34 12 gives 0x1234,
        // and in 80 FF 55 the third byte is ignored, giving 0xFF80.
        assertEquals(0x1234, (int) frames.bytesToInteger(hex("3412")));
        assertEquals(0xFF80, (int) frames.bytesToInteger(hex("80FF55")));
        // bytesToInteger2 reads big-endian across up to four bytes.
        assertEquals(0x1234, (int) frames.bytesToInteger2(hex("1234")));
        assertEquals(0x01FF0080, (int) frames.bytesToInteger2(hex("01FF0080")));
        // From 12 FF 80 the result is 0xFF80, so the leading byte plays no part.
        assertEquals((short) 0xFF80, frames.bytesToShort(hex("12FF80")));
    }

    @Test
    public void firmwareFieldsAreCharacters14To51AndAShorterFrameComesBackWhole() {
        // 14 prefix characters plus 38 more make 52; with "EF" appended, only characters 14 to 51
        // come back, while a 40-character string is returned whole.
        String frame = "0123456789ABCD" + "x".repeat(38);
        assertEquals("x".repeat(38), frames.cutFrameAndDisplay(frame + "EF"));
        assertEquals(frame.substring(0, 40), frames.cutFrameAndDisplay(frame.substring(0, 40)));
    }

    @Test
    public void insTimeCountsSecondsFrom2010() {
        TimeZone saved = TimeZone.getDefault();
        // The conversion formats in the default zone, so UTC is forced for fixed expected strings
        // and the previous zone is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // Zero seconds is the 2010-01-01 epoch itself.
            assertEquals("2010-01-01 00:00:00", frames.InSDateToString(hex("00000000")));
            // 0x12345678 s = 305419896 s after 2010-01-01.
            assertEquals("2019-09-05 22:51:36", frames.InSDateToString(hex("12345678")));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
