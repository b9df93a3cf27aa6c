/*
 * Wraps an array of EqSetting records, stored and returned as the same array.
 */
package caltavo.kissb.com.models;

public class EqRecordBean {
    private EqSetting[] records;

    public EqSetting[] getRecords() {
        return records;
    }

    public void setRecords(EqSetting[] records) {
        this.records = records;
    }
}
