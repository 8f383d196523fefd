/*
 * Feeds one raw record answer to a RecordManager and checks the decoded samples, the emitter list
 * built from them and the RSSI figures for one emitter. The calls run in this order because each
 * getter reads what the setter before it stored.
 */
package com.brilevo.InsTools.ZoneTuneTestActivityPackage;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import com.brilevo.InsTools.Tools.FrameManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {

    @Test
    public void samplesDecodeUpToThreeZonesAndSixtyThreeSecondsAndGiveMinAvgMaxPerEmitter() {
        RecordManager records = new RecordManager();
        // Header C5: 3 zones, 5 s; header 7F: 1 zone, 63 s.
        records.setGlobalRecordInformation(FrameManager.getInstance().HexStr2byte("61FF00 00000000"
                + "C5 07 B0 AABBCCDD B1 1A2B3C4D B2 0000FFEE" + "7F 03 C4 1A2B3C4D"));
        ArrayList<RecordInformationAtTime> samples = records.getGlobalRecordInformation();
        assertEquals(2, samples.size());
        assertEquals(5, samples.get(0).getTimeSinceRegisterBegin());
        assertEquals(7, samples.get(0).getObjectMovment());
        assertEquals(Arrays.asList("AABBCCDD", "1A2B3C4D", "0000FFEE"), samples.get(0).getMyEmittersMacAddresses());
        // B1 as a signed byte is -79; zone values come back boxed as Byte, so the expected value
        // is boxed too.
        assertEquals(Byte.valueOf((byte) -79), samples.get(0).getAZoneValueFromEmitter("1A2B3C4D"));
        assertEquals(63, samples.get(1).getTimeSinceRegisterBegin());
        // initEmittersMacAdresses must run before getEmittersMacAdresses; 1A2B3C4D is in both
        // samples yet listed once, so each MAC is kept once in first-seen order.
        records.initEmittersMacAdresses();
        assertEquals(Arrays.asList("AABBCCDD", "1A2B3C4D", "0000FFEE"), records.getEmittersMacAdresses());

        records.setRecordInformationForMacAddress("1A2B3C4D");
        assertEquals(2, records.getRecordInformationForMacAddress().size());
        records.setAllRSSIForMacAddress("1A2B3C4D");
        // The emitter's two readings, -79 and -60, sum to -139; the expected -69 is that halved
        // with the remainder cut toward zero.
        assertEquals(Integer.valueOf(-69), records.getAverageOfAllRSSIForMacAddress());
        assertEquals(new Pair<>(-79, -60), records.getMinAndMaxOfAllRSSIForMacAddress());

        // An empty reading list must give the pair (0, 0) instead of failing for lack of a minimum
        // or maximum.
        records.setAllRSSIForMacAddress(new ArrayList<Byte>());
        assertEquals(new Pair<>(0, 0), records.getMinAndMaxOfAllRSSIForMacAddress());
    }
}
