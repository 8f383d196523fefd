package com.brilevo.InsTools.BluereadConfigurationActivityPackage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.brilevo.InsTools.Tools.FrameManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModemConfigurationTest {

    private static ModemConfiguration decode(String hex) {
        ModemConfiguration configuration = new ModemConfiguration();
        configuration.setArrayValues(hex == null ? null : FrameManager.getInstance().HexStr2byte(hex));
        return configuration;
    }

    @Test
    public void framesTooShortOrWithoutParametersDecodeNothing() {
        assertNull(decode(null).getArrayValues());
        assertNull(decode("010501").getArrayValues());
        assertNull(decode("01050100 0D0118").getArrayValues());
        // Twelve parameters announce the two rx parameter bytes at 6 and 7.
        assertNull(decode("0105010C 100218").getArrayValues());
    }

    @Test
    public void withoutRxParametersOneAndTwoByteValuesAreDecodedThenTheLoRaScanPair() {
        ModemConfiguration configuration = decode("01050103 0D0118 060205DC 230121");
        assertArrayEquals(new String[]{"24", "1500 ms", "SF7", "SF8"}, configuration.getArrayValues());
        assertArrayEquals(new byte[2], configuration.getRxParam());
    }

    @Test
    public void unknownIdsAndValuesLeaveTheirSlotEmptyAndParsingGoesOn() {
        // Id 0B has no table, mode 0x0D no name, LoRa nibbles 0 and 7 no SF.
        assertArrayEquals(new String[]{null, null, "LoRa 915MHz", null, null},
                decode("01050104 0B0105 29010D 13010C 230170").getArrayValues());
    }

    @Test
    public void truncatedFramesStopParsingAndTakeTheLastByteAsLoRaScan() {
        ModemConfiguration twelve = decode("0105010C 1002 18D5 0D0118 29");
        String[] values = twelve.getArrayValues();
        assertArrayEquals(new String[]{"24", null}, new String[]{values[0], values[1]});
        assertArrayEquals(new String[]{null, "SF8"}, new String[]{values[10], values[11]});
        // The rx parameters are kept in reverse frame order.
        assertArrayEquals(new byte[]{(byte) 0xD5, 0x18}, twelve.getRxParam());

        // A two-byte value cut after its first byte.
        assertArrayEquals(new String[]{"24", null, "SF11", null}, decode("01050103 0D0118 060205").getArrayValues());
        // A one-byte value cut after its length.
        assertArrayEquals(new String[]{null, null, "SF7", null}, decode("01050103 0D01").getArrayValues());
    }
}
