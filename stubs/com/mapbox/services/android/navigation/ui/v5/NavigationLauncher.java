// Stand-in for the Mapbox navigation UI (a renderer): starts a plain screen that carries the route as
// JSON in the extra "route" and shows its length; no map.
package com.mapbox.services.android.navigation.ui.v5;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.mapbox.api.directions.v5.models.DirectionsRoute;

public final class NavigationLauncher {
    public static void startNavigation(Activity activity, NavigationLauncherOptions options) {
        activity.startActivity(new Intent(activity, RouteActivity.class)
                .putExtra("route", options.directionsRoute.toJson()));
    }

    public static class RouteActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            DirectionsRoute route = DirectionsRoute.fromJson(getIntent().getStringExtra("route"));
            TextView text = new TextView(this);
            text.setText(String.format("Route: %.0f m", route.distance()));
            setContentView(text);
        }
    }
}
