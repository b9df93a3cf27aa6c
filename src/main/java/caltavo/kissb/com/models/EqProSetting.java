/*
 * Stores a named, selectable set of ten float band values, which can be edited one at a time,
 * replaced as a whole or zeroed.
 */
package caltavo.kissb.com.models;

public class EqProSetting {
    private float[] bands;
    private String name;
    private boolean isSelected = false;

    public EqProSetting(){
        bands=new float[10];
    }
    /**
     * Copies exactly the first ten entries, so data must hold at least ten; extra entries are
     * ignored, and the caller's array is not kept.
     */
    public EqProSetting(float[] data){
        bands=new float[10];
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

    public void setData(int i, float value) {
        if(bands!=null){
            bands[i]=value;
        }
    }

    /**
     * Keeps the given array itself, with no length check. After null, setData does nothing and
     * reset allocates ten new bands. An array shorter than ten makes reset throw.
     */
    public void setBands(float[] data) {
        bands=data;
    }

    public void reset() {
        if(bands==null){
            bands=new float[10];
        }
        for(int i=0;i<10;i++){
            bands[i]=0;
        }
    }
    public float[] getBands() {
        return bands;
    }
}
