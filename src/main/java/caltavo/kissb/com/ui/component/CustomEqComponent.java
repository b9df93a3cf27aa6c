/*
 * Supplies a guide overlay layer inflated from the custom guide layout, placed by fixed anchor and
 * fit-position codes with zero X and Y offsets; the guide view library reads these getters when it
 * shows the layer.
 */
package caltavo.kissb.com.ui.component;

import android.view.LayoutInflater;
import android.view.View;

import com.blog.www.guideview.Component;

import caltavo.kissb.com.R;

public class CustomEqComponent implements Component {
    @Override
    public View getView(LayoutInflater inflater) {
        // Inflated with no parent, so the guide view attaches it later.
        return inflater.inflate(R.layout.layer_custom_guide, null);
    }

    @Override
    public int getAnchor() {
        return 4;
    }

    @Override
    public int getFitPosition() {
        return 32;
    }

    @Override
    public int getXOffset() {
        return 0;
    }

    @Override
    public int getYOffset() {
        return 0;
    }
}
