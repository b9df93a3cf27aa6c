// Stand-in for android-gif-drawable's listener of finished animation loops.
package pl.droidsonroids.gif;

public interface AnimationListener {
    void onAnimationCompleted(int loopNumber);
}
