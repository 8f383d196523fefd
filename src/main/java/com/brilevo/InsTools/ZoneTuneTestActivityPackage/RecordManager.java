/*
 * Decodes a zone-tune test frame into RecordInformationAtTime samples and derives per-emitter
 * signal statistics from them. setGlobalRecordInformation(byte[]) must run first, because it sets
 * the start time that the date methods read and fills the sample list. initEmittersMacAdresses
 * then gathers the distinct MACs. For one emitter, setRecordInformationForMacAddress selects its
 * samples and setAllRSSIForMacAddress collects their strengths, which the average and min/max
 * getters summarize. The selected-sample and strength lists only grow, so they accumulate across
 * emitters unless they are cleared or replaced.
 */
package com.brilevo.InsTools.ZoneTuneTestActivityPackage;

import android.util.Pair;

import com.brilevo.InsTools.Tools.FrameManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

public class RecordManager {
    private byte[] zoneTuneTestModeFrame;
    private ArrayList<RecordInformationAtTime> globalRecordInformation = new ArrayList<>();
    private ArrayList<String> emittersMacAddresses = new ArrayList<>();
    private Pair<Date, Long> beginingOfRecordTime;


    ////for signal stats text views
    private ArrayList<RecordInformationAtTime> recordInformationForMacAddress = new ArrayList<>();
    private ArrayList<Byte> allRSSIForMacAddress = new ArrayList<>();
    private ArrayList<Byte> allAverages = new ArrayList<>();


    /**
     * Reads the first four bytes as a big-endian signed int; fewer than four bytes throws
     * BufferUnderflowException.
     */
    int fromByteArray(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getInt();
    }

    private void whenDidRecordStart(byte[] startTime) {
        // Example: start bytes 00 00 00 3C give 60, and adding 1261440000 (40 × 365 days in
        // seconds) gives 1261440060 seconds, which is stored both as that count and as a Date of
        // 1261440060000 ms.
        long fourtyYearsInSeconds = 1261440000L;
        long time = this.fromByteArray(startTime);
        Long lDate = new Long(time + fourtyYearsInSeconds);
        Date dDate = new Date((time + fourtyYearsInSeconds) * 1000L);
        beginingOfRecordTime = new Pair<>(dDate, lDate);
    }

    public Date sinceRecordStarted(byte timeSinceRegisterBegin) {
        int sinceRegisterStarted = FrameManager.getInstance().byteToInteger(timeSinceRegisterBegin);
        // Calling this before a frame is parsed throws NullPointerException, because
        // beginingOfRecordTime is still null.
        long time = sinceRegisterStarted + beginingOfRecordTime.second;
        Date toReturn = new Date(time * 1000L);
        return toReturn;
    }

    private int isThereZones(byte tmp) {
        // The top two bits give the zone count, 0 to 3. Masking after the shift drops the sign
        // extension of negative bytes, so 0b10xxxxxx gives 2.
        int toReturn = (tmp >> 6) & 0b11;
        return toReturn;
    }

    private byte timeOfInformation(byte secondPassedSinceBegining) {
        // The low six bits give the time, so it ranges from 0 to 63.
        return (byte) (secondPassedSinceBegining & 0b111111);
    }

    public void setGlobalRecordInformation(byte[] zoneTuneTestModeFrame_) {
        zoneTuneTestModeFrame = zoneTuneTestModeFrame_;

        ////set the begining of Record time
        byte[] startTime = new byte[4];
        System.arraycopy(zoneTuneTestModeFrame, 3, startTime, 0, 4);
        this.whenDidRecordStart(startTime);
        ////index of where the record information begins
        int recordInformationAtTime = 7;

        ////set globalRecordInformation
        while (recordInformationAtTime < zoneTuneTestModeFrame.length) {
            // Each sample is laid out as a header byte, a movement byte, then per zone one
            // strength byte followed by a 4-byte MAC. Trace: header 0b10000101 at index 7 gives 2
            // zones at time 5, with movement at 8, strengths at 9 and 14, MACs at 10–13 and 15–18,
            // and the next header at 19.
            byte test = zoneTuneTestModeFrame[recordInformationAtTime];
            int numberOfZones = isThereZones(test);
            ++recordInformationAtTime;
            RecordInformationAtTime recordInformationAt = new RecordInformationAtTime(timeOfInformation(test), zoneTuneTestModeFrame[recordInformationAtTime]);
            for (int i = 0; i < numberOfZones; ++i) {
                byte[] macAdress = new byte[4];
                System.arraycopy(zoneTuneTestModeFrame, recordInformationAtTime + 2 + i * 5, macAdress, 0, 4);
                Byte signalStrength = zoneTuneTestModeFrame[recordInformationAtTime + 1 + i * 5];
                String emitterMacAddress = FrameManager.getInstance().byteArrayToHexString(macAdress);
                recordInformationAt.addZoneInformation(signalStrength, emitterMacAddress.toUpperCase());
            }
            // Samples are appended, so parsing a second frame adds to the earlier samples. A frame
            // that ends inside a sample throws ArrayIndexOutOfBoundsException.
            globalRecordInformation.add(recordInformationAt);
            recordInformationAtTime = recordInformationAtTime + numberOfZones * 5 + 1;
        }
    }

    public void setGlobalRecordInformation(ArrayList<RecordInformationAtTime> value) {
        globalRecordInformation = value;
    }

    public ArrayList<RecordInformationAtTime> getGlobalRecordInformation() {
        return globalRecordInformation;
    }

    public boolean hasRecordInformationAtTimeReceivedFromMacAddress(RecordInformationAtTime r, String emitterMacAddress) {
        ArrayList<String> emitters = r.getMyEmittersMacAddresses();
        for (String test : emitters) {
            if (test.equals(emitterMacAddress))
                return true;
        }
        return false;
    }

    public boolean isRecordInRecordInformationForMacAddress(RecordInformationAtTime recordInformationAtTime) {
        for (RecordInformationAtTime it : recordInformationForMacAddress) {
            // Duplicates are judged by the time value alone, so two samples that share a time
            // count as one.
            if (it.getTimeSinceRegisterBegin() == recordInformationAtTime.getTimeSinceRegisterBegin())
                return true;
        }
        return false;
    }

    public void clearRecordInformationForMacAddress() {
        recordInformationForMacAddress.clear();
    }

    public void setRecordInformationForMacAddress(String chosenMacAddress) {
        // Appends without clearing; clearRecordInformationForMacAddress resets the list between
        // emitters.
        for (RecordInformationAtTime it : globalRecordInformation) {
            if (hasRecordInformationAtTimeReceivedFromMacAddress(it, chosenMacAddress)
                    && !isRecordInRecordInformationForMacAddress(it))
                recordInformationForMacAddress.add(it);
        }
    }

    public ArrayList<RecordInformationAtTime> getRecordInformationForMacAddress() {
        return recordInformationForMacAddress;
    }

    public ArrayList<String> getEmittersMacAdresses() {
        return emittersMacAddresses;
    }

    public void setEmittersMacAdresses(ArrayList<String> value) {
        emittersMacAddresses = value;
    }

    public Date getbeginingOfRecordTime() {
        return beginingOfRecordTime.first;
    }

    public void setAllRSSIForMacAddress(String macAddress) {
        for (RecordInformationAtTime r : recordInformationForMacAddress) {
            // Each selected sample adds one entry, and a sample that lacks the MAC adds null.
            Byte value = r.getAZoneValueFromEmitter(macAddress);
            allRSSIForMacAddress.add(value);
        }
    }

    public void setAllRSSIForMacAddress(ArrayList<Byte> value) {
        allRSSIForMacAddress = value;
    }

    public Integer getAverageOfAllRSSIForMacAddress() {
        Integer sum = 0;
        for (Byte b : allRSSIForMacAddress) {
            sum += b;
        }
        // Integer division truncates toward zero, so strengths −7 and −8 sum to −15 and give −7.
        // An empty list makes this a division by zero, which throws ArithmeticException.
        Integer average = sum / allRSSIForMacAddress.size();
        return average;
    }

    public Pair<Integer, Integer> getMinAndMaxOfAllRSSIForMacAddress() {
        // An empty list yields (0, 0); otherwise min and max both start at the first strength. The
        // else-if is enough because a value below min cannot also exceed max.
        Integer min = (allRSSIForMacAddress.size() > 0) ? new Integer(allRSSIForMacAddress.get(0)) : 0;
        Integer max = (allRSSIForMacAddress.size() > 0) ? new Integer(allRSSIForMacAddress.get(0)) : 0;
        for (Byte b : allRSSIForMacAddress) {
            Integer i = new Integer(b);
            if (i < min)
                min = i;
            else if (i > max)
                max = i;
        }
        return new Pair<>(min, max);
    }

    public Date lastTimeBeforeEndOfRecording() {
        // Gives the time of the last sample in list order, or the start time when there are no
        // samples.
        Date toReturn = beginingOfRecordTime.first;
        for (RecordInformationAtTime it : globalRecordInformation) {
            toReturn = sinceRecordStarted(it.getTimeSinceRegisterBegin());
        }

        return toReturn;
    }

    public boolean isAddressInEmittersMacAddresses(String wanted) {
        if (emittersMacAddresses == null)
            return false;
        for (String it : emittersMacAddresses) {
            if (it.equals(wanted))
                return true;
        }
        return false;
    }

    /**
     * Collects distinct MACs in first-seen order and adds them to whatever the list already holds.
     */
    public void initEmittersMacAdresses() {
        for (RecordInformationAtTime it : globalRecordInformation) {
            ArrayList<String> toTest = it.getMyEmittersMacAddresses();
            for (String wanted : toTest) {
                if (!isAddressInEmittersMacAddresses(wanted))
                    emittersMacAddresses.add(wanted);
            }
        }
    }

    public String getFirstEmitterMacAddress() {
        try {
            return emittersMacAddresses.get(0);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }
}
