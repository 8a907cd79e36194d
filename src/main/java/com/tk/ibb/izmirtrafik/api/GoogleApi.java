package com.tk.ibb.izmirtrafik.api;

import com.google.gson.JsonObject;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.http.GET;

/**
 * Retrofit access to Google's web services: place predictions for a typed text and a route
 * between two places.
 */
public class GoogleApi {

	/**
	 * Base address of the web services. The system property "google.api.url" overrides it.
	 */
	private static final String API_URL = "https://maps.googleapis.com/maps/api";

	private static final String API_KEY = "YOUR_GOOGLE_API_KEY";

	/**
	 * Builds an adapter whose requests carry the given values as query parameters. A null value,
	 * a zero radius and a 0,0 location are left out.
	 * @param lat latitude of the location the predictions are near
	 * @param lng longitude of the location the predictions are near
	 * @param input the typed text to predict places for
	 * @param radius in metres around the location
	 * @param origin start of the route, a place name or "lat,lng"
	 * @param destination end of the route, a place name or "lat,lng"
	 * @param sensor "true" or "false"
	 * @param region region code, e.g. "TR"
	 * @param mode "walking" or "driving"
	 * @param departureTime e.g. "now"
	 * @param trafficModel e.g. "pessimistic"
	 */
	public static RestAdapter getRestAdapter(final double lat, final double lng, final String input, final int radius,
											 final String origin, final String destination, final String sensor, final String region,
											 final String mode, final String departureTime, final String trafficModel) {
		return new RestAdapter.Builder()
				.setEndpoint(System.getProperty("google.api.url", API_URL))
				.setRequestInterceptor(new RequestInterceptor() {
					@Override
					public void intercept(RequestFacade request) {
						request.addQueryParam("key", API_KEY);
						if (lat != 0 || lng != 0) {
							request.addQueryParam("location", lat + "," + lng);
						}
						if (radius != 0) {
							request.addQueryParam("radius", String.valueOf(radius));
						}
						addIfSet(request, "input", input);
						addIfSet(request, "origin", origin);
						addIfSet(request, "destination", destination);
						addIfSet(request, "sensor", sensor);
						addIfSet(request, "region", region);
						addIfSet(request, "mode", mode);
						addIfSet(request, "departure_time", departureTime);
						addIfSet(request, "traffic_model", trafficModel);
					}
				})
				.build();
	}

	private static void addIfSet(RequestInterceptor.RequestFacade request, String name, String value) {
		if (value != null) {
			request.addQueryParam(name, value);
		}
	}

	public interface GetNearbyObjects {
		/**
		 * @return {"predictions": [{"description": ...}, ...]}
		 */
		@GET("/place/autocomplete/json")
		JsonObject getNearbyObjects();
	}

	public interface GetRoute {
		/**
		 * @return {"routes": [...]}, the first route with its first leg is read
		 */
		@GET("/directions/json")
		JsonObject getRoute();
	}
}
