/*
 * Stand-in for the CPAlead install tracker (com.cpaleadtrackingsdk, not served): a tracker is an outside service, so
 * tracking an app start sends nothing.
 */
package com.cpaleadtrackingsdk;

import android.app.Activity;

public class CPAleadTrack {
    public static void track(Activity activity) {
    }
}
