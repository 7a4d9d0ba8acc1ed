/* Stand-in for SVGAPlayer's playback callback (see SVGAImageView). */
package com.opensource.svgaplayer;

public interface SVGACallback {
    void onFinished();
}
