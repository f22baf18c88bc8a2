/*
 * Reads CDMA cell identity from a TelephonyManager. Each method asks for the current cell location
 * afresh, so a cell change between calls can make them disagree. A null location or a GSM cell
 * fails the instanceof test, giving false or null. The ids are turned into decimal strings.
 */
package com.opera.mini.android;

import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

/**
 * CDMA cell data, which needs API level 5. Each getter gives null when the phone is not on a
 * CDMA cell.
 */
public final class TelephonyHelper {
    private TelephonyHelper() {
    }

    public static boolean hasCellInfo(TelephonyManager tel) {
        return tel.getCellLocation() instanceof CdmaCellLocation;
    }

    /**
     * The base station id.
     */
    public static String getCellId(TelephonyManager tel) {
        CellLocation location = tel.getCellLocation();
        return location instanceof CdmaCellLocation
                ? String.valueOf(((CdmaCellLocation) location).getBaseStationId()) : null;
    }

    /**
     * The network id.
     */
    public static String getNetworkCode(TelephonyManager tel) {
        CellLocation location = tel.getCellLocation();
        return location instanceof CdmaCellLocation
                ? String.valueOf(((CdmaCellLocation) location).getNetworkId()) : null;
    }
}
