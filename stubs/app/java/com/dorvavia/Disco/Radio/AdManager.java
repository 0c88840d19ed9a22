package com.dorvavia.Disco.Radio;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which cannot be had here: it shows no ad. The stations call it as
 * they would call the service, and the ad layout stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a content ad into adLayout (R.id.contentAdLayout) of activity. Shows nothing.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would refresh the ads after a station restarts. Does nothing.
     */
    public static void refresh() {
    }
}
