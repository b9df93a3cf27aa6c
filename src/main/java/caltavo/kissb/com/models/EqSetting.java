/*
 * Stores a named, selectable set of ten integer band values. It can be built from raw bytes,
 * edited one band at a time, zeroed, or printed with toString.
 */
package caltavo.kissb.com.models;

import java.util.Arrays;

public class EqSetting {
    private int[] bands;
    private String name;
    private boolean isSelected = false;

    public EqSetting(){
        bands=new int[10];
    }
    /**
     * Each byte widens to a signed int, so 0xFF becomes -1. Only the first ten bytes are read, and
     * a shorter array throws.
     */
    public EqSetting(byte[] data){
        bands=new int[10];
        for(int i=0;i<10;i++){
            bands[i]=data[i];
        }
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setData(int i, int value) {
        if(bands!=null){
            bands[i]=value;
        }
    }

    /**
     * Stores the caller's array directly, with no length check. reset zeroes only indices 0-9, so
     * an array shorter than ten makes reset throw, while a longer one keeps its values past index
     * 9.
     */
    public void setBands(int[] data) {
        bands=data;
    }

    public void reset() {
        if(bands==null){
            bands=new int[10];
        }
        for(int i=0;i<10;i++){
            bands[i]=0;
        }
    }
    public int[] getBands() {
        return bands;
    }

    @Override
    public String toString() {
        return "EqSetting{" +
                "bands=" + Arrays.toString(bands) +
                ", name='" + name + '\'' +
                ", isSelected=" + isSelected +
                '}';
    }
}
