/*
 * Wraps an array of EarBud entries, stored and returned as the same array.
 */
package caltavo.kissb.com.models;

public class PairdDeviceRecord {
    private EarBud[] records;

    public EarBud[] getRecords() {
        return records;
    }

    public void setRecords(EarBud[] records) {
        this.records = records;
    }
}
