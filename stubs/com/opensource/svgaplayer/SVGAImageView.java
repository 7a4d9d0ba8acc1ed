/*
 * Stand-in for SVGAPlayer's player view (see SVGAParser). It draws nothing: an animation it is given "plays"
 * for a fixed time, since the stand-in cannot read its length, and then the callback hears that it finished.
 */
package com.opensource.svgaplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SVGAImageView extends ImageView {
    static final long PLAY_MILLIS = 2000;

    private SVGAVideoEntity videoItem;
    private SVGACallback callback;
    private boolean animating;
    private final Runnable finish = this::finishAnimation;

    public SVGAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SVGAVideoEntity getVideoItem() {
        return videoItem;
    }

    public void setVideoItem(SVGAVideoEntity videoItem) {
        this.videoItem = videoItem;
    }

    public void setCallback(SVGACallback callback) {
        this.callback = callback;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void startAnimation() {
        removeCallbacks(finish);
        animating = videoItem != null;
        if (animating) {
            postDelayed(finish, PLAY_MILLIS);
        }
    }

    public void stopAnimation() {
        removeCallbacks(finish);
        animating = false;
    }

    private void finishAnimation() {
        animating = false;
        if (callback != null) {
            callback.onFinished();
        }
    }
}
