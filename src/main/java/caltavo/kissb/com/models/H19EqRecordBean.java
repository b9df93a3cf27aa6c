/*
 * Wraps a list of EqProSetting records, the float-band variant, stored and returned as the same
 * list.
 */
package caltavo.kissb.com.models;

import java.util.ArrayList;

public class H19EqRecordBean {
    private ArrayList<EqProSetting> records;

    public ArrayList<EqProSetting> getRecords() {
        return records;
    }

    public void setRecords(ArrayList<EqProSetting> records) {
        this.records = records;
    }
}
