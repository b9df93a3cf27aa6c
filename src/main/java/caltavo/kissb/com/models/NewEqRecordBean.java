/*
 * Wraps a list of EqSetting records, the integer-band variant, stored and returned as the same
 * list.
 */
package caltavo.kissb.com.models;

import java.util.ArrayList;

public class NewEqRecordBean {
    private ArrayList<EqSetting> records;

    public ArrayList<EqSetting> getRecords() {
        return records;
    }

    public void setRecords(ArrayList<EqSetting> records) {
        this.records = records;
    }
}
