/*
 * Stores app settings and saved JSON records in the private "kissbtech" SharedPreferences file,
 * through static getter and setter pairs with one key per setting. Each setter commits
 * synchronously, so a getter called right afterwards sees the new value. When a key is missing,
 * flags read as true, plain strings as empty, indexes as 0, and most EQ records as preset text
 * read from a raw resource by defaultEqRecord.
 */
package caltavo.kissb.com.db;

import android.content.Context;
import android.content.SharedPreferences;

import caltavo.kissb.com.R;

import java.util.Scanner;

public class SharePreferenHelper {
    /**
     * Name of the preferences file used by every method here; changing it would hide all values
     * stored so far.
     */
    public static final String KISSB_TECH = "kissbtech";

    private static final String IS_AGGREE = "permission_aggree";

    private SharePreferenHelper instance;

    /**
     * A missing key reads as true, so agreement is assumed until saveAggree stores false.
     */
    public static boolean isAggree(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(IS_AGGREE, true);
    }

    public static void saveAggree(Context context, boolean isAggree) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(IS_AGGREE, isAggree);
        edit.commit();
    }

    private static final String FIRST_TIME = "firsttime";

    /**
     * Reads true until saveFirstTime writes false.
     */
    public static boolean isFirstTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(FIRST_TIME, true);
    }

    private static final String FIRST_TIME_SET_EQ = "firsttimeseteq";

    public static boolean isFirstTimeSetEq(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(FIRST_TIME_SET_EQ, true);
    }

    public static void setFirstTimeSetEq(Context context, boolean isFirstTimeSetEq) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(FIRST_TIME_SET_EQ, isFirstTimeSetEq);
        edit.commit();
    }


    public static void saveFirstTime(Context context, boolean isFirstTime) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(FIRST_TIME, isFirstTime);
        edit.commit();
    }

    private static final String PAIRED_DEVICE = "paired_device";

    /**
     * Stores the JSON as given; NewBleScannerManager parses it back into a PairdDeviceRecord at
     * each scan start.
     */
    public static void savePairedDevice(Context context, String pairDeviceJson) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(PAIRED_DEVICE, pairDeviceJson);
        edit.commit();
    }

    /**
     * Returns an empty string when nothing has been saved.
     */
    public static String getPairedDevice(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        return sharedPreferences.getString(PAIRED_DEVICE, "");
    }
    private static final String LOSS_RECORD = "loss_record";

    /**
     * Stores the string under its own key; getLossRecords returns "" until this has been called.
     */
    public static void saveLossRecords(Context context,String jsonStr) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(LOSS_RECORD,jsonStr);
        editor.commit();
    }
    public static String getLossRecords(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        return sharedPreferences.getString(LOSS_RECORD, "");
    }
    private static final String EQ_RECORD = "eq_record";
    /**
     * Returns "" when unset, with no bundled fallback, unlike getNewEqRecord.
     */
    public static String getEqRecord(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        return sharedPreferences.getString(EQ_RECORD, "");
    }
    public static void saveEqRecord(Context context,String eqRecord){
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(EQ_RECORD,eqRecord);
        editor.commit();
    }
    private static final String NEW_EQ_RECORD = "new_eq_record";
    public static String getNewEqRecord(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        // The default argument is evaluated before getString runs, so the raw preset file is read
        // on every call, even when a stored value exists.
        return sharedPreferences.getString(NEW_EQ_RECORD, defaultEqRecord(context, R.raw.eq_presets));
    }
    public static void saveNewEqRecord(Context context,String eqRecord){
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(NEW_EQ_RECORD,eqRecord);
        editor.commit();
    }
    private static final String H19_EQ_RECORD = "h19_eq_record";
    public static String getH19EqRecord(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        // Falls back to h19_eq_presets, the same raw file that the H16 and H16E getters below use.
        return sharedPreferences.getString(H19_EQ_RECORD, defaultEqRecord(context, R.raw.h19_eq_presets));
    }
    public static void saveH19EqRecord(Context context,String eqRecord){
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(H19_EQ_RECORD,eqRecord);
        editor.commit();
    }private static final String H16E_AND_H16E_PNK_EQ_RECORD = "h16eandh16_eq_record";
    /**
     * Writes the key that getH16EEqRecord reads, which is separate from the key used by
     * saveH16EqRecord.
     */
    public static void saveH16EEqRecord(Context context,String eqRecord){
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(H16E_AND_H16E_PNK_EQ_RECORD,eqRecord);
        editor.commit();
    }
    private static final String H16_EQ_RECORD = "h16_eq_record";
    public static String getH16EqRecord(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        // Shares its fallback file with the H19 store but keeps its own key.
        return sharedPreferences.getString(H16_EQ_RECORD, defaultEqRecord(context, R.raw.h19_eq_presets));
    }
    public static String getH16EEqRecord(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        return sharedPreferences.getString(H16E_AND_H16E_PNK_EQ_RECORD, defaultEqRecord(context, R.raw.h19_eq_presets));
    }
    public static void saveH16EqRecord(Context context,String eqRecord){
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(H16_EQ_RECORD,eqRecord);
        editor.commit();
    }
    private static final String SELECT_EQ_INDEX = "select_eq_index";
    /**
     * Defaults to 0 when unset.
     */
    public static int getSelectEqIndex(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(SELECT_EQ_INDEX,0);
    }
    /**
     * commit writes synchronously, so the index is stored by the time this returns.
     */
    public static void saveSelectEqIndex(Context context,int index){
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SELECT_EQ_INDEX,index);
        editor.commit();

    }
    /**
     * The presets shipped in res/raw, which an EQ store holds until it is first written.
     */
    private static String defaultEqRecord(Context context, int rawId) {
        // \A matches only at the start of input, so next returns the whole stream as one token,
        // and an empty resource makes next throw NoSuchElementException. try-with-resources closes
        // the scanner and the stream it wraps.
        try (Scanner scanner = new Scanner(context.getResources().openRawResource(rawId), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }
    private static final String H12_SELECT_EQ_INDEX = "h12_select_eq_index";
    /**
     * Kept separately from getSelectEqIndex and also defaults to 0.
     */
    public static int getH12SelectEqIndex(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(H12_SELECT_EQ_INDEX,0);
    }
    public static void saveH12SelectEqIndex(Context context,int index){
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(H12_SELECT_EQ_INDEX,index);
        editor.commit();

    }
    private static final String H12_EQ_RECORD = "h12_eq_record";
    /**
     * Unlike the other EQ stores, the caller supplies the fallback, which is returned when nothing
     * has been saved.
     */
    public static String getH12EqRecord(Context context,String defaultSetting){
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        return sharedPreferences.getString(H12_EQ_RECORD, defaultSetting);
    }
    public static void saveH12EqRecord(Context context,String eqRecord){
        SharedPreferences sharedPreferences = context.getSharedPreferences(KISSB_TECH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(H12_EQ_RECORD,eqRecord);
        editor.commit();
    }



}
