/*
 * Shows the about screen: the social and registration rows each open a web page in an external
 * app, the back arrow pops this fragment off the back stack, and the background follows the
 * connected device type. getUserManual and getSupportCenter pick a manual or help page by that
 * same device type, starting from a default and replacing it for known types. Every device lookup
 * goes through getAct, so the fragment must be hosted by MainActivity.
 */
package caltavo.kissb.com.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.kisslib.VTProduct;

public class AboutFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = AboutFragment.class.getSimpleName();
    /**
     * Root container whose background setH12Theme swaps; it is assigned in onCreateView, so
     * setH12Theme must not run before the view exists.
     */
    private LinearLayout llMain;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fm_about, container, false);
        v.findViewById(R.id.rl_instagram).setOnClickListener(this);
        v.findViewById(R.id.rl_youtube).setOnClickListener(this);
        v.findViewById(R.id.rl_twitter).setOnClickListener(this);
        v.findViewById(R.id.rl_product_registration).setOnClickListener(this);
        v.findViewById(R.id.iv_back).setOnClickListener(this);
        llMain = v.findViewById(R.id.ll_main);
        // Only the H12 type gets the H12 background; every other type, including an unknown one,
        // gets the white background.
        if (getAct().getConnectedDeviceType() != VTProduct.H12 ){
            setH12Theme(false);
        }else{
            setH12Theme(true);
        }
        return v;
    }

    public void setH12Theme(boolean isH12) {
        if (isH12){
            llMain.setBackground(getResources().getDrawable(R.mipmap.pc_h12_bg,null));
        }else{
            llMain.setBackground(getResources().getDrawable(R.mipmap.white_bg,null));
        }
    }

    /**
     * Casts the host activity, so a host other than MainActivity throws ClassCastException; before
     * attachment or after detachment getActivity returns null.
     */
    public MainActivity getAct() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onClick(View v) {
        // Clicks are told apart by view id; an id with no case does nothing.
        switch (v.getId()) {
            case R.id.iv_back:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.rl_instagram:
                gotoUrl("https://www.instagram.com/example_brand/");
                break;
            case R.id.rl_youtube:
                gotoUrl("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID");
                break;
            case R.id.rl_twitter:
                gotoUrl("https://twitter.com/example_brand");
                break;
            case R.id.rl_product_registration:
                gotoUrl("https://support.brand.example/Registration");
                break;
        }
    }

    /**
     * Starts from the default manual and replaces it only for the listed types, so types with no
     * case, such as H16 or H19, keep the default; MARK2 and KKC331_YELLOW share one manual.
     */
    String getUserManual() {
        String pdf = "https://www.brand.example/_admin/wp-content/uploads/TE-D01g_v1.01.pdf";
        switch (getAct().getConnectedDeviceType()) {
            case VTProduct.MARK2:
                pdf = "https://www.brand.example/_admin/wp-content/uploads/TE-D01d-mk2_HP_userugide.pdf";
                break;
            case VTProduct.H12:
                pdf = "https://www.brand.example/_admin/wp-content/uploads/TE-D01i-instruction-Manual.pdf";
                break;
            case VTProduct.KB522_3040_COMMON:
            case VTProduct.KB522_3040_GKO:
            case VTProduct.KB522_3040_NA:
                pdf = "https://www.brand.example/_admin/wp-content/uploads/web_TE-D01gv_manual2.pdf";
                break;
            case VTProduct.KKC331_YELLOW:
                pdf = "https://www.brand.example/_admin/wp-content/uploads/TE-D01d-mk2_HP_userugide.pdf";
                break;
        }
        return pdf;
    }

    /**
     * Same pattern as getUserManual, but here H16 and H19 get their own pages; MARK2 and
     * KKC331_YELLOW share one page, and the three KB522_3040 variants share another.
     */
    String getSupportCenter() {
        String url = "https://help.brand.example/TE-D01g/";
        switch (getAct().getConnectedDeviceType()) {
            case VTProduct.MARK2:
                url = "https://help.brand.example/TE-D01d-mk2/";
                break;
            case VTProduct.H12:
                url = "https://help.brand.example/TE-D01i/";
                break;
            case VTProduct.KB522_3040_COMMON:
            case VTProduct.KB522_3040_GKO:
            case VTProduct.KB522_3040_NA:
                url = "https://help.brand.example/TE-D01gv/";
                break;
            case VTProduct.KKC331_YELLOW:
                url = "https://help.brand.example/TE-D01d-mk2/";
                break;
            case VTProduct.H16:
                url = "https://help.brand.example/TE-BD21j/";
                break;
            case VTProduct.H19:
                url = "https://help.brand.example/TE-D01m/";
                break;
        }
        return url;
    }

    /**
     * Uses an implicit ACTION_VIEW intent so the system chooses the app; if none can handle the
     * URI, startActivity throws ActivityNotFoundException, which propagates out of this method.
     */
    void gotoUrl(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

}
