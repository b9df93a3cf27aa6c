/*
 * Maps integer screen ids to new fragment instances and to string tags. Callers can keep one int
 * per screen and turn it into both a Fragment and the tag it is added or looked up under. The ids
 * are public int constants numbered consecutively from 44545 to 44582. Two static switch lookups,
 * getFragmentById and getTagById, read those ids independently and share no state. The two
 * switches list their cases separately, so adding a screen means adding a case to each one.
 */
package caltavo.kissb.com.util;

import androidx.fragment.app.Fragment;

import caltavo.kissb.com.ui.fragment.AboutFragment;
import caltavo.kissb.com.ui.fragment.AmbientFragment;
import caltavo.kissb.com.ui.fragment.AmbientH19bFragment;
import caltavo.kissb.com.ui.fragment.AncFragment;
import caltavo.kissb.com.ui.fragment.DiscoverFragment;
import caltavo.kissb.com.ui.fragment.FAQFragment;
import caltavo.kissb.com.ui.fragment.GernericSettingFragment;
import caltavo.kissb.com.ui.fragment.GernericSettingH12Fragment;
import caltavo.kissb.com.ui.fragment.GernericSettingH19bFragment;
import caltavo.kissb.com.ui.fragment.H12EqFragment;
import caltavo.kissb.com.ui.fragment.H12Fragment;
import caltavo.kissb.com.ui.fragment.H16Fragment;
import caltavo.kissb.com.ui.fragment.H19BEqFragment;
import caltavo.kissb.com.ui.fragment.H19BFragment;
import caltavo.kissb.com.ui.fragment.H19EqFragment;
import caltavo.kissb.com.ui.fragment.H19Fragment;
import caltavo.kissb.com.ui.fragment.H26EFragment;
import caltavo.kissb.com.ui.fragment.HealthFragment;
import caltavo.kissb.com.ui.fragment.HealthHistoryFragment;
import caltavo.kissb.com.ui.fragment.HomeFragment;
import caltavo.kissb.com.ui.fragment.KB5223040GkoFragment;
import caltavo.kissb.com.ui.fragment.KB5223040NAFragment;
import caltavo.kissb.com.ui.fragment.KB522Fragment;
import caltavo.kissb.com.ui.fragment.KC331Fragment;
import caltavo.kissb.com.ui.fragment.Kb522CommonGernericSettingFragment;
import caltavo.kissb.com.ui.fragment.PermissionFragment;
import caltavo.kissb.com.ui.fragment.RegFragment;
import caltavo.kissb.com.ui.fragment.SetEqFragment;
import caltavo.kissb.com.ui.fragment.SetGenderFragment;
import caltavo.kissb.com.ui.fragment.SetKey3040Fragment;
import caltavo.kissb.com.ui.fragment.SetKeyH193040Fragment;
import caltavo.kissb.com.ui.fragment.SetKeyH19B3040Fragment;
import caltavo.kissb.com.ui.fragment.SetLanguageFragment;
import caltavo.kissb.com.ui.fragment.SetLanguageH19bFragment;
import caltavo.kissb.com.ui.fragment.SetNameFragment;
import caltavo.kissb.com.ui.fragment.SettingFragment;

/**
 * Holds only static members and is used without an instance.
 */
public class FragmentUtil {


    /**
     * Screen ids. Both switches use these names as case labels, so each must be a compile-time
     * constant. Java rejects two labels with the same value in one switch, which makes a duplicate
     * value a compile error. The values run consecutively, so the next free one after
     * H26E_FRAGMENT is 44583.
     */
    public static final int PERMISSION_FRAGMENT = 44545;
    public static final int HOME_FRAGMENT = 44546;
    public static final int EQ_SETTING_FRAGMENT = 44547;
    /**
     * Neither switch has a case for this id, so passing it to getFragmentById or getTagById
     * returns null.
     */
    public static final int DFU_FRAGMENT = 44548;
    public static final int SETTING_FRAGMENT = 44549;
    public static final int GERNERIC_FRAGMENT = 44550;
    public static final int SET_NAME_FRAGMENT = 44551;
    public static final int SET_LAN_FRAGMENT = 44552;
    public static final int SET_GENDER_FRAGMENT = 44553;
    public static final int SET_EQ_FRAGMENT = 44554;
    public static final int SET_ANC_FRAGMENT = 44555;
    public static final int HEALTH_FRAGMENT = 44556;
    public static final int HEALTH_HISTORY_FRAGMENT = 44557;
    public static final int DISCOVER_FRAGEMENT = 44558;
    public static final int KB522_FRAGMENT = 44559;
    public static final int KC331_FRAGMENT = 44560;
    public static final int H12_FRAGMENT = 44561;
    public static final int H12_EQ_FRAGMENT = 44562;
    public static final int KB522_3040_GERNERIC_FRAGMENT = 44563;
    public static final int KB522_3040_SET_KEY_FRAGMENT = 44564;
    public static final int KB522_3040_GKO_FRAGMENT = 44565;
    public static final int KB522_3040_NA_FRAGMENT = 44566;
    public static final int H19_3040_FRAGMENT = 44567;
    public static final int H16_3040_FRAGMENT = 44568;
    public static final int ABOUT_FRAGMENT = 44569;
    public static final int H19_EQ_FRAGMENT = 44570;
    public static final int SET_KEY_H19_H16_FRAGMENT = 44571;
    public static final int H12_GERNERIC_SETTING_FRAGMENT = 44572;
    public static final int AMBIENT_FRAGMENT=44573;
    public static final int FAQ_FRAGMENT=44574;
    public static final int REG_FRAGMENT = 44575;
    public static final int H19B_HOME_FRAGMENT = 44576;
    public static final int H19B_EQ_FRAGMENT = 44577;
    public static final int H19B_SET_KEY_FRAGMENT = 44578;//h19b
    public static final int H19B_GENERIC_SETTING_FRAGMENT = 44579;//h19b
    public static final int H19B_SET_LAN_FRAGMENT = 44580;
    public static final int H19B_SET_AMBIENT_FRAGMENT = 44581;



    public static final int H26E_FRAGMENT = 44582;





    /**
     * Returns a fresh, unattached Fragment built with its no-argument constructor, so any
     * arguments must be set by the caller afterwards. Each call creates a new object; nothing is
     * cached. Ids without a case, including DFU_FRAGMENT and any int outside the constants above,
     * leave the result null, so callers must check it before adding it to a transaction.
     */
    public static Fragment getFragmentById(int id) {

        // Stays null unless a case matches, since the switch has no default branch.
        Fragment fragment = null;
        switch (id) {

            case PERMISSION_FRAGMENT:
                fragment = new PermissionFragment();
                break;
            case REG_FRAGMENT:
                fragment = new RegFragment();
                break;
            case H19B_HOME_FRAGMENT:
                fragment = new H19BFragment();
                break;
            case HOME_FRAGMENT:
                fragment = new HomeFragment();
                break;
            // EQ_SETTING_FRAGMENT and SET_EQ_FRAGMENT both build a SetEqFragment and differ only
            // in their id. getTagById has a case only for SET_EQ_FRAGMENT, so EQ_SETTING_FRAGMENT
            // gets a null tag.
            case EQ_SETTING_FRAGMENT:
                fragment = new SetEqFragment();
                break;
            case SETTING_FRAGMENT:
                fragment = new SettingFragment();
                break;
            case GERNERIC_FRAGMENT:
                fragment = new GernericSettingFragment();
                break;
            case SET_NAME_FRAGMENT:
                fragment = new SetNameFragment();
                break;
            case SET_LAN_FRAGMENT:
                fragment = new SetLanguageFragment();
                break;
            case H19B_SET_LAN_FRAGMENT:
                fragment = new SetLanguageH19bFragment();
                break;
            case SET_GENDER_FRAGMENT:
                fragment = new SetGenderFragment();
                break;
            case SET_EQ_FRAGMENT:
                fragment = new SetEqFragment();
                break;
            case SET_ANC_FRAGMENT:
                fragment = new AncFragment();
                break;
            case HEALTH_FRAGMENT:
                fragment = new HealthFragment();
                break;
            case HEALTH_HISTORY_FRAGMENT:
                fragment = new HealthHistoryFragment();
                break;
            case DISCOVER_FRAGEMENT:
                fragment = new DiscoverFragment();
                break;
            case KB522_FRAGMENT:
                fragment = new KB522Fragment();
                break;
            case KC331_FRAGMENT:
                fragment = new KC331Fragment();
                break;
            case H12_FRAGMENT:
                fragment = new H12Fragment();
                break;
            case H12_EQ_FRAGMENT:
                fragment = new H12EqFragment();
                break;
            case AMBIENT_FRAGMENT:
                fragment = new AmbientFragment();
                break;
            case FAQ_FRAGMENT:
                fragment = new FAQFragment();
                break;
            case H19B_SET_AMBIENT_FRAGMENT:
                fragment = new AmbientH19bFragment();
                break;

            // These cases pick per-model variants of the same kind of screen. For example, the
            // generic-settings screen has separate ids for KB522_3040, H12 and H19B, and each
            // builds its own class.
            case KB522_3040_GERNERIC_FRAGMENT:
                fragment = new Kb522CommonGernericSettingFragment();
                break;
            case KB522_3040_SET_KEY_FRAGMENT:
                fragment = new SetKey3040Fragment();
                break;
            case KB522_3040_GKO_FRAGMENT:
                fragment = new KB5223040GkoFragment();
                break;
            case H12_GERNERIC_SETTING_FRAGMENT:
                fragment = new GernericSettingH12Fragment();
                break;
            case H19B_GENERIC_SETTING_FRAGMENT:
                fragment = new GernericSettingH19bFragment();
                break;
            case KB522_3040_NA_FRAGMENT:
                fragment = new KB5223040NAFragment();
                break;
            case H19_3040_FRAGMENT:
                fragment = new H19Fragment();
                break;
            case H26E_FRAGMENT:
                fragment = new H26EFragment();
                break;

            case H19_EQ_FRAGMENT:
                fragment = new H19EqFragment();
                break;
            case H19B_EQ_FRAGMENT:
                fragment = new H19BEqFragment();
                break;
            case SET_KEY_H19_H16_FRAGMENT:
                fragment = new SetKeyH193040Fragment();
                break;
            case H19B_SET_KEY_FRAGMENT:
                fragment = new SetKeyH19B3040Fragment();
                break;
            case H16_3040_FRAGMENT:
                fragment = new H16Fragment();
                break;
            case ABOUT_FRAGMENT:
                fragment = new AboutFragment();
                break;

        }
        // A null return here means the id matched no case.
        return fragment;
    }

    /**
     * Returns the tag string for a screen id. The tags are literal strings, not taken from the
     * fragment's class, so a tag need not match the class getFragmentById builds. Only
     * EQ_SETTING_FRAGMENT and DFU_FRAGMENT have no case and get null. Several ids share one tag
     * through grouped case labels, so a tag alone does not identify a single id.
     */
    public static String getTagById(int id) {

        // Stays null unless a case matches, since the switch has no default branch.
        String tag = null;
        switch (id) {

            case PERMISSION_FRAGMENT:
                tag = "PermissionFragment";
                break;
            case REG_FRAGMENT:
            case H19B_EQ_FRAGMENT:
                tag = "RegFragment";
                break;
            case H19B_HOME_FRAGMENT:
                tag = "H19BFragment";
                break;
            case HOME_FRAGMENT:
                tag = "HomeFragment";
                break;
            case SETTING_FRAGMENT:
                tag = "SettingFragment";
                break;
            case GERNERIC_FRAGMENT:
                tag = "GernericSettingFragment";
                break;
            case SET_NAME_FRAGMENT:
                tag = "SetNameFragment";
                break;
            case SET_LAN_FRAGMENT:
                tag = "SetLanguageFragment";
                break;
            case H19B_SET_LAN_FRAGMENT:
                tag = "SetLanguageH19bFragment";
                break;
            case SET_GENDER_FRAGMENT:
                tag = "SetGenderFragment";
                break;
            case SET_EQ_FRAGMENT:
                tag = "SetEqFragment";
                break;
            case SET_ANC_FRAGMENT:
                tag = "AncFragment";
                break;
            case HEALTH_FRAGMENT:
                tag = "HealthFragment";
                break;
            case HEALTH_HISTORY_FRAGMENT:
                tag = "HealthHistoryFragment";
                break;
            case DISCOVER_FRAGEMENT:
                tag = "DiscoverFragment";
                break;
            // These three labels fall through to one assignment. KB522_FRAGMENT, KC331_FRAGMENT
            // and H12_FRAGMENT all get "KB522Fragment", although getFragmentById builds three
            // different classes for them. A lookup by this tag therefore finds whichever of the
            // three was added under it.
            case KB522_FRAGMENT:
            case KC331_FRAGMENT:
            case H12_FRAGMENT:
                tag = "KB522Fragment";
                break;
            // H12_EQ_FRAGMENT builds an H12EqFragment but shares the "SetEqFragment" tag with
            // SET_EQ_FRAGMENT.
            case H12_EQ_FRAGMENT:
                tag = "SetEqFragment";
                break;
            case AMBIENT_FRAGMENT:
                tag = "AmbientFragment";
                break;
            case FAQ_FRAGMENT:
                tag = "FAQFragment";
                break;
            case H19B_GENERIC_SETTING_FRAGMENT:
                tag = "GernericSettingH19bFragment";
                break;
            case H19B_SET_AMBIENT_FRAGMENT:
                tag = "AmbientH19bFragment";
                break;
            case H19B_SET_KEY_FRAGMENT:
                tag = "SetKey3040Fragment";
                break;


            case KB522_3040_GERNERIC_FRAGMENT:
                tag = "Kb522CommonGernericSettingFragment";
                break;
            case KB522_3040_SET_KEY_FRAGMENT:
                tag = "SetKey3040Fragment";
                break;
            case KB522_3040_GKO_FRAGMENT:
                tag = "KB5223040GkoFragment";
                break;
            case H12_GERNERIC_SETTING_FRAGMENT:
                tag = "GernericSettingH12Fragment";
                break;
            case KB522_3040_NA_FRAGMENT:
                tag = "KB5223040NAFragment";
                break;
            // H19_EQ_FRAGMENT builds H19EqFragment and H19_3040_FRAGMENT builds H19Fragment, yet
            // both fall through to the single "H19Fragment" tag.
            case H19_EQ_FRAGMENT:
            case H19_3040_FRAGMENT:
                tag = "H19Fragment";
                break;

            case H16_3040_FRAGMENT:
                tag = "H16Fragment";
                break;
            case ABOUT_FRAGMENT:
                tag = "AboutFragment";
                break;
            case SET_KEY_H19_H16_FRAGMENT:
                tag = "SetKeyH193040Fragment";
                break;
            case H26E_FRAGMENT:
                tag = "H26EFragment";
                break;

        }
        return tag;
    }
}
