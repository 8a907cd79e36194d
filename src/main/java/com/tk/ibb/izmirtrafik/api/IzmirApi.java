package com.tk.ibb.izmirtrafik.api;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsBase;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Retrofit access to the city traffic API, plus the bus line route asked from the transit web
 * service. Every call is synchronous and returns the raw Gson tree; the models parse it.
 */
public class IzmirApi {

	/**
	 * Base address of the traffic API. The system property "izmir.api.url" overrides it.
	 */
	private static final String API_URL = "https://traffic-api.example/v1";

	/**
	 * @return the traffic API base address, e.g. "https://traffic-api.example/v1". Images are
	 * loaded from its host under "/v1".
	 */
	public static String getApiUrl() {
		return System.getProperty("izmir.api.url", API_URL);
	}

	/**
	 * @param line bus line that {@link GetBuses#getBuses()} asks for, or null for every other call
	 * @return an adapter on the traffic API
	 */
	public static RestAdapter getRestAdapter(final String line) {
		return new RestAdapter.Builder()
				.setEndpoint(getApiUrl())
				.setRequestInterceptor(new RequestInterceptor() {
					@Override
					public void intercept(RequestFacade request) {
						if (line != null) {
							request.addPathParam("line", line);
						}
					}
				})
				.build();
	}

	/**
	 * Adapter on the transit web service for {@link GetBuses#getBusesRoute(String)}: the line is
	 * searched by name and its route comes back with coordinates.
	 * @param line bus line name (the search mask)
	 * @param ttDetails detail flags of the reply
	 * @param apiKey user id of the transit web service
	 * @param maxCount the most lines returned
	 */
	public static RestAdapter getCrwsRestAdapter(final String line, final long ttDetails, final String apiKey, final String maxCount) {
		return new RestAdapter.Builder()
				.setEndpoint(System.getProperty("crws.server.url", CrwsBase.ICrwsParam.SERVER_URL))
				.setRequestInterceptor(new RequestInterceptor() {
					@Override
					public void intercept(RequestFacade request) {
						request.addQueryParam("mask", line);
						request.addQueryParam("ttDetails", String.valueOf(ttDetails));
						request.addQueryParam("maxCount", maxCount);
						request.addQueryParam("userId", apiKey);
					}
				})
				.build();
	}

	/**
	 * @return the message shown to the user for a failed call
	 */
	public static String resolveApiError(Context context, RetrofitError error) {
		switch (error.getKind()) {
			case NETWORK:
				return context.getString(R.string.err_no_internet_connection);
			case HTTP:
				return context.getString(R.string.err_unknown_error) + " (HTTP " + error.getResponse().getStatus() + ")";
			default:
				return context.getString(R.string.err_unknown_error);
		}
	}

	public interface GetDashboard {
		@GET("/dashboard")
		JsonObject getDashboard();
	}

	public interface GetAccidents {
		@GET("/accidents")
		JsonArray getAccidents();
	}

	public interface GetBuses {
		@GET("/buslines")
		JsonArray getBusLines();

		/**
		 * The line comes from {@link #getRestAdapter(String)}.
		 */
		@GET("/buslines/{line}/buses")
		JsonArray getBuses();

		/**
		 * Transit web service only, see {@link #getCrwsRestAdapter(String, long, String, String)}.
		 * @param timetable timetable id
		 */
		@GET("/api/" + CrwsBase.COMB_ID + "/timetables/{tt}/trains")
		JsonObject getBusesRoute(@Path("tt") String timetable);
	}

	public interface GetCameras {
		@GET("/cameras")
		JsonArray getCameras();
	}

	public interface GetClosures {
		@GET("/closures")
		JsonArray getClosures();
	}

	public interface GetDai {
		@GET("/dai")
		JsonObject getDai();
	}

	public interface GetParking {
		@GET("/parkings")
		JsonArray getParking();
	}

	public interface GetPedestrianZone {
		@GET("/pedestrianzones")
		JsonArray getPedestrianZone();
	}

	public interface GetPharmacies {
		@GET("/pharmacies")
		JsonArray getPharmacies();
	}

	public interface GetTravelTimes {
		@GET("/traveltimes")
		JsonArray getTravelTimes();
	}

	public interface GetWeather {
		@GET("/weather")
		JsonObject getWeather();
	}

	public interface SendQuestion {
		/**
		 * The API answers 201 when the question is stored.
		 */
		@POST("/questions")
		Response sendQuestion(@Body SendQuestionRequest request);
	}

	/**
	 * Body of {@link SendQuestion#sendQuestion(SendQuestionRequest)}, sent as JSON.
	 */
	public static class SendQuestionRequest {
		private final String topic;
		private final String title;
		private final String name;
		private final String email;
		private final String message;

		public SendQuestionRequest(String topic, String title, String name, String email, String message) {
			this.topic = topic;
			this.title = title;
			this.name = name;
			this.email = email;
			this.message = message;
		}
	}
}
