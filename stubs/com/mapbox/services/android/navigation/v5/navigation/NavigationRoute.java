// Stand-in for the Mapbox routing server: answers a straight-line route from origin to destination
// (no road data) through a retrofit Call; a coordinate out of range is answered unsuccessfully.
package com.mapbox.services.android.navigation.v5.navigation;

import android.content.Context;

import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;
import com.mapbox.turf.TurfConstants;
import com.mapbox.turf.TurfMeasurement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.mock.Calls;

public final class NavigationRoute {
    private final Point origin;
    private final Point destination;

    private NavigationRoute(Point origin, Point destination) {
        this.origin = origin;
        this.destination = destination;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public void getRoute(Callback<DirectionsResponse> callback) {
        // The mock call answers the callback at once on the calling thread, not later from the
        // network as the real route request does.
        route().enqueue(callback);
    }

    private Call<DirectionsResponse> route() {
        if (!inRange(origin) || !inRange(destination)) {
            return Calls.response(Response.<DirectionsResponse>error(422, ResponseBody.create(
                    MediaType.parse("application/json"), "{\"code\":\"InvalidInput\"}")));
        }
        DirectionsRoute route = DirectionsRoute.builder()
                .geometry(PolylineUtils.encode(Arrays.asList(origin, destination), 6))
                .distance(TurfMeasurement.distance(origin, destination, TurfConstants.UNIT_METERS))
                .build();
        return Calls.response(DirectionsResponse.builder().code("Ok")
                .routes(new ArrayList<>(Collections.singletonList(route))).build());
    }

    private static boolean inRange(Point point) {
        return Math.abs(point.latitude()) <= 90 && Math.abs(point.longitude()) <= 180;
    }

    public static final class Builder {
        private Point origin;
        private Point destination;

        /**
         * The token is ignored here, while the real builder sends it with the request.
         */
        public Builder accessToken(String accessToken) {
            return this;
        }

        public Builder origin(Point origin) {
            this.origin = origin;
            return this;
        }

        public Builder destination(Point destination) {
            this.destination = destination;
            return this;
        }

        public NavigationRoute build() {
            return new NavigationRoute(origin, destination);
        }
    }
}
