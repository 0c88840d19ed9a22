/*
 * Both methods read the same class list from R.array.activity_000_classes, so an index from
 * getDefaultIndex can be passed straight to getName. Names are looked up by resource name at run
 * time, so a station needs a matching string resource to get its own title.
 */
package com.dorvavia.Disco.Radio;

import android.content.Context;

/**
 * The names of the stations: the titles (string "RadioN_activity_title") of the activities listed
 * in R.array.activity_000_classes, found by index in that list. The share texts name a station
 * with it when nothing is playing.
 */
public final class StationNames {

    private StationNames() {
    }

    /**
     * The index of context's own station in the list, or 0 (the first station) when context is
     * not a listed station.
     */
    public static int getDefaultIndex(Context context) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        String className = context.getClass().getName();
        for (int i = 0; i < classNames.length; i++) {
            // The match is on the exact runtime class, so a subclass of a listed activity is not
            // found. With duplicate entries the first index wins.
            if (classNames[i].equals(className)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The title of the station at index, or the app's name when index is outside the list or the
     * station has no title.
     */
    public static String getName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            String className = classNames[index];
            // For example, "a.b.Radio5" gives "Radio5", so the string looked up is
            // "Radio5_activity_title". A name with no dot is used whole, since lastIndexOf gives
            // -1.
            String simpleName = className.substring(className.lastIndexOf('.') + 1);
            int titleId = context.getResources().getIdentifier(simpleName + "_activity_title", "string",
                    context.getPackageName());
            // getIdentifier returns 0 when no such string exists.
            if (titleId != 0) {
                return context.getString(titleId);
            }
        }
        return context.getString(R.string.app_name);
    }
}
