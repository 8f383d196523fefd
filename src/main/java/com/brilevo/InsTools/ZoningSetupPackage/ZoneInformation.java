package com.brilevo.InsTools.ZoningSetupPackage;

import java.util.ArrayList;

/**
 * Class that represent the information the zone is attach to.
 */
public class ZoneInformation {
    /** Zone information **/
    String myMacAddress;

    /* Zone Locations */
    ArrayList<String[]> locationInformation = new ArrayList<>();

    public ZoneInformation(String macAddress) {
        myMacAddress = macAddress;
    }

    public void addALocationInformation(String[] locationInformation) {
        this.locationInformation.add(0, locationInformation);
    }

    public String getMyMacAddress() { return myMacAddress; }

    public ArrayList<String[]> getLocationInformation() {
        return locationInformation;
    }
}
