/*
 * A plain mutable holder with no logic of its own: each field has a getter and a setter, and the
 * default constructor leaves time and geolocation null and the numbers zero until they are set.
 */
package caltavo.kissb.com.models;

/** Where and when an earbud was last connected; stored as JSON in LocationRecords. */
public class LossLocation {
    private String time;
    /**
     * The product code is kept as given; nothing here checks its range.
     */
    private int product;
    private double latitude;
    private double longitude;
    private String geolocation;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getProduct() {
        return product;
    }

    public void setProduct(int product) {
        this.product = product;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getGeolocation() {
        return geolocation;
    }

    public void setGeolocation(String geolocation) {
        this.geolocation = geolocation;
    }
}
