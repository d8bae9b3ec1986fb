// Stand-in for the Mapbox map SDK's entry point (a renderer): one instance per process, draws nothing.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;

    /**
     * The access token is ignored here; the real SDK keeps it.
     */
    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox();
        }
        return instance;
    }
}
