package caltavo.kissb.com.ui.anim;

import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;

/**
 * The shared-element transition from a found product's image to its screen: bounds, transform
 * and image matrix change together.
 */
public class DetailTransition extends TransitionSet {

    public DetailTransition() {
        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeBounds())
                .addTransition(new ChangeTransform())
                .addTransition(new ChangeImageTransform());
    }
}
