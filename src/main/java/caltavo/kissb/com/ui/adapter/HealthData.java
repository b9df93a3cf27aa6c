/*
 * A mutable record of one day's activity: date text, weekday text, steps, heart rate, kilo and
 * calorie values. All are set through setters with no checks.
 */
package caltavo.kissb.com.ui.adapter;

public class HealthData {
    /**
     * DataAdapter does not display kilo or calorie; it uses only day, weekday, steps and heart
     * rate.
     */
    private float kilo;
    private float calorie;
    private String day;
    private String weekOfDay;
    private int steps;
    /**
     * Kept as a float; DataAdapter truncates it to an int for display.
     */
    private float heartrate;

    public float getKilo() {
        return kilo;
    }

    public void setKilo(float kilo) {
        this.kilo = kilo;
    }

    public float getCalorie() {
        return calorie;
    }

    public void setCalorie(float calorie) {
        this.calorie = calorie;
    }

    public float getHeartrate() {
        return heartrate;
    }

    public void setHeartrate(float heartrate) {
        this.heartrate = heartrate;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getWeekOfDay() {
        return weekOfDay;
    }

    public void setWeekOfDay(String weekOfDay) {
        this.weekOfDay = weekOfDay;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }
}
