/*
 * Stand-in for the ad service: the screens call it where a banner would show and when ads
 * should be reloaded. It shows no ad and leaves the ad layout empty.
 */
package com.ixlerel.dev14189.app877130;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would show a banner in `adLayout`; the stand-in shows none. */
    public static void showBanner(Activity activity, LinearLayout adLayout) {
    }

    /** Would reload the ads after the screen comes back; the stand-in has none. */
    public static void resume() {
    }
}
