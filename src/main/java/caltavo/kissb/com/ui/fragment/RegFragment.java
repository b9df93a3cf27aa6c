/*
 * Shows a fixed registration web page inside a WebView, with a back button that pops this screen
 * off the fragment back stack.
 */
package caltavo.kissb.com.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import caltavo.kissb.com.R;

public class RegFragment extends Fragment implements View.OnClickListener
{
    public static final String TAG = "RegFragment";

    private WebView webView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fm_reg, container, false);
        view.findViewById(R.id.iv_back)
            .setOnClickListener(this);
        webView = view.findViewById(R.id.webview);
        // Loads the page each time the view is created. No WebView settings are changed, so
        // JavaScript stays at its default, which is off.
        webView.loadUrl("https://support.example/Registration");
        return view;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_back:
                // Returns to whichever back stack entry lies beneath this screen.
                getActivity().getSupportFragmentManager()
                             .popBackStack();
                break;
        }
    }
}
