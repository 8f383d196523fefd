/*
 * Holds a list of ZoneInformation objects and finds them by an exact match on the MAC string.
 */
package com.brilevo.InsTools.ZoningSetupPackage;

import java.util.ArrayList;

/**
 * Class that will manage zoneInformation.
 */
public class ZoneInformationManager {
    private ArrayList<ZoneInformation> zoneArrayList = new ArrayList<>();

    public ZoneInformationManager(){
    }

    /**
     * Returns the live list, so changes made through it also change the manager.
     */
    public ArrayList<ZoneInformation> getZoneArrayList() {
        return zoneArrayList;
    }

    public void setZoneArrayList(ArrayList<ZoneInformation> newZoneInformation) {
        zoneArrayList = newZoneInformation;
    }

    /**
     * Adds the zone without checking for an existing entry with the same MAC.
     */
    public void addAZoneInformationInList(ZoneInformation z) {
        this.zoneArrayList.add(z);
    }

    public void clearZoneInformationList() {
        this.zoneArrayList.clear();
    }

    public boolean isZoneInformationInList(String signature) {
        for(ZoneInformation z : zoneArrayList) {
            if (z.getMyMacAddress().equals(signature)) {
                return true;
            }
        }
        return  false;
    }

    /**
     * Scans the list in order and returns the first zone whose MAC equals the argument, or null if
     * none does. With duplicates, the earliest added zone wins.
     */
    public ZoneInformation getAZoneInformation(String macAddress) {
        for(ZoneInformation z : zoneArrayList) {
            if (z.getMyMacAddress().equals(macAddress)) {
                return z;
            }
        }
        return null;
    }
}
