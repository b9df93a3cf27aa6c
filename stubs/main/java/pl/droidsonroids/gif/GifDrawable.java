// Stand-in for android-gif-drawable's GifDrawable (its native decoder is built for Android only):
// shows the GIF asset's first frame; a started animation with a set loop count ends at once, after
// the caller has returned, and then tells its listeners.
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GifDrawable extends BitmapDrawable {
    private final List<AnimationListener> listeners = new ArrayList<>();
    private int loopCount;

    public GifDrawable(AssetManager assets, String assetName) throws IOException {
        super(firstFrame(assets, assetName));
    }

    private static Bitmap firstFrame(AssetManager assets, String assetName) throws IOException {
        try (InputStream in = assets.open(assetName)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    public void start() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loopCount > 0) {
                    for (AnimationListener listener : new ArrayList<>(listeners)) {
                        listener.onAnimationCompleted(loopCount - 1);
                    }
                }
            }
        });
    }

    /** 0 loops for ever. */
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }
}
