// Stand-in for the Mapbox navigation engine (a device and routing service): holds nothing to release.
package com.mapbox.services.android.navigation.v5.navigation;

import android.content.Context;

public class MapboxNavigation {
    public MapboxNavigation(Context context, String accessToken) {
    }

    public void onDestroy() {
    }
}
