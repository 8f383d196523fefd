/*
 * Holds one timed sample of a recording: a time value, an object movement byte, and an ordered
 * list of (signal strength, emitter MAC) pairs added one at a time. Lookups walk that list either
 * by 1-based position or by exact MAC string. Each lookup returns the first match, or null when
 * nothing fits.
 */
package com.brilevo.InsTools.ZoneTuneTestActivityPackage;

import android.util.Pair;

import java.util.ArrayList;

public class RecordInformationAtTime {
    private byte timeSinceRegisterBegin;
    private byte objectMovment;
    /**
     * Insertion order matters here: positional lookup counts from the first pair added. Duplicate
     * MACs are kept, so emitter lookups only ever see the earliest one.
     */
    private ArrayList<Pair<Byte, String>> zoneValuesAndEmitter = new ArrayList<>();

    public RecordInformationAtTime(byte timeSinceRegisterBegin_, byte objectMovment_) {
        timeSinceRegisterBegin = timeSinceRegisterBegin_;
        objectMovment = objectMovment_;
    }

    public void addZoneInformation(Byte signalStrength, String emitterMacAdress) {
        Pair<Byte, String> newInformation = new Pair<>(signalStrength, emitterMacAdress);
        zoneValuesAndEmitter.add(newInformation);
    }

    public byte getTimeSinceRegisterBegin() {
        return timeSinceRegisterBegin;
    }

    public void setTimeSinceRegisterBegin(byte value) {
        timeSinceRegisterBegin = value;
    }

    public byte getObjectMovment() {
        return objectMovment;
    }

    public void setObjectMovment(byte value) {
        objectMovment = value;
    }

    public ArrayList<Pair<Byte, String>> getZoneValuesAndEmitter() {
        // Returns the live list, so any change the caller makes alters this record.
        return zoneValuesAndEmitter;
    }

    public void setZoneValuesAndEmitter(ArrayList<Pair<Byte, String>> value) {
        zoneValuesAndEmitter = value;
    }

    /*
    get a pair that is in zoneValueAndEmitter , zone number starts at 1
    */
    public Pair<Byte, String> getAZoneValueAndEmitter(int desiredZone) {
        // A position of 0, a negative one or one past the end gives null; with three pairs,
        // desiredZone 2 returns the second pair added.
        int currentZone = 1;

        for (Pair<Byte, String> it : zoneValuesAndEmitter) {
            if (currentZone == desiredZone) {
                return it;
            }
            currentZone++;
        }
        return null;
    }

    public Pair<Byte, String> getAZoneValueAndEmitter(String chosenEmitter) {
        for (Pair<Byte, String> it : zoneValuesAndEmitter) {
            // The comparison is case-sensitive, and RecordManager stores upper-cased MACs, so the
            // argument needs the same case to match.
            if (it.second.equals(chosenEmitter)) {
                return it;
            }
        }
        return null;
    }

    public Byte getAZoneValueFromEmitter(String wanted) {
        for (Pair<Byte, String> it : zoneValuesAndEmitter) {
            if (it.second.equals(wanted) && it.second != null) {
                return it.first;
            }
        }
        // no emitter match found
        return null;
    }

    public Byte getAValueFromEmitter(String chosenEmitter){
        for (Pair<Byte, String> it : zoneValuesAndEmitter) {
            if (it.second.equals(chosenEmitter)) {
                return it.first;
            }
        }
        // no emitter match found
        return null;
    }

    public ArrayList<String> getMyEmittersMacAddresses() {
        ArrayList<String> emittersMacAddresses = new ArrayList<>();

        // Builds a fresh list in insertion order and keeps duplicates; an empty record yields an
        // empty list.
        for (Pair<Byte, String> it : zoneValuesAndEmitter)
            emittersMacAddresses.add(it.second);

        return emittersMacAddresses;
    }

}
