/*
 * Wraps a HashMap from String keys to LossLocation values; the map is stored and returned as
 * given, with no copy.
 */
package caltavo.kissb.com.models;

import java.util.HashMap;

public class LocationRecords {
    private HashMap<String, LossLocation> records;

    public HashMap<String, LossLocation> getRecords() {
        return records;
    }

    public void setRecords(HashMap<String, LossLocation> records) {
        this.records = records;
    }
}
