/*
 * Tests the map workspace screens for the DAI index, travel times, weather, pedestrian zones,
 * closures and accidents under Robolectric. Each test builds a screen from its createIntent, waits
 * with tickUntil for the views or the map to be ready, and then compares the screen with the JSON
 * that json() reads for the same path. Map input goes through tap, which turns a LatLng into a
 * point on the map fragment's view and sends touch events there. poll moves the main looper past a
 * delay while an AutoCloseable swaps the API reply, and assertFailedPollIsSilent uses poll with
 * the API down.
 */
package com.tk.ibb.izmirtrafik.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.TestServer;
import com.tk.ibb.izmirtrafik.utils.Utils;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.tk.ibb.izmirtrafik.TestServer.json;
import static com.tk.ibb.izmirtrafik.TestServer.text;
import static com.tk.ibb.izmirtrafik.TestServer.tickUntil;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens of the workspace frame, each started with the intent its tile builds, against the replacement
 * server: the server's items are on the map, and a tap on one (through the map) opens the sheet with its data.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, because each test reads data with json() and starts screens that
		// load from the server.
		TestServer.ensureStarted();
	}

	@Test
	public void daiShowsCurrentIndexTrendAndTheThreeGraphs() throws Exception {
		final DAIWorkspaceActivity activity = Robolectric.buildActivity(DAIWorkspaceActivity.class,
				DAIWorkspaceActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
		JsonObject dai = json("/dai").getAsJsonObject();
		// The index loads asynchronously, so reading the view at once could find it empty; the
		// wait ends on the first non-empty text.
		tickUntil(() -> text(activity, R.id.tv_dai_index).length() > 0);
		JsonObject current = dai.getAsJsonObject("current");
		assertEquals(current.get("index").getAsString(), text(activity, R.id.tv_dai_index));
		// Only the trend "Increasing" makes the triangle VISIBLE; any other value expects
		// INVISIBLE, not GONE.
		assertEquals(current.get("trend").getAsString().equals("Increasing") ? View.VISIBLE : View.INVISIBLE,
				activity.findViewById(R.id.iv_dai_triangle_increasing).getVisibility());
		// The first two bar counts are fixed at 7 and 12, while the year view must have one bar
		// per key of the "yearly" object.
		assertEquals(7, bars(activity));
		activity.findViewById(R.id.tv_dai_graph_button_month).performClick();
		assertEquals(12, bars(activity));
		activity.findViewById(R.id.tv_dai_graph_button_year).performClick();
		assertEquals(dai.getAsJsonObject("yearly").size(), bars(activity));
	}

	@Test
	public void travelTimesListDestinationsOfTheChosenOriginAndRememberIt() throws Exception {
		JsonArray origins = json("/traveltimes").getAsJsonArray();
		TravelTimeWorkspaceActivity activity = startTravelTimes();
		JsonObject first = origins.get(0).getAsJsonObject();
		// Before any origin is picked, the drop-down title is the first origin's name.
		assertEquals(first.getAsJsonObject("from").get("name").getAsString(), text(activity, R.id.tv_drop_down_title));
		ViewGroup lines = (ViewGroup) activity.findViewById(R.id.ll_bts_tos);
		JsonArray tos = first.getAsJsonArray("to");
		// Rows are compared by index, so the screen must keep one row per destination in the
		// JSON's order.
		assertEquals(tos.size(), lines.getChildCount());
		for (int i = 0; i < tos.size(); i++) {
			JsonObject to = tos.get(i).getAsJsonObject();
			TextView time = (TextView) lines.getChildAt(i).findViewById(R.id.tv_bts_content_travel_time_delay);
			assertEquals(to.get("name").getAsString(), text(lines.getChildAt(i), R.id.tv_bts_content_travel_time_name));
			assertEquals(Utils.getFormattedTimeDurationWithSystemLocale(activity, to.get("time").getAsInt()), time.getText().toString());
			// A destination with level 1 uses the travel-time text colour, and any other level
			// uses white.
			assertEquals(ContextCompat.getColor(activity, to.get("level").getAsInt() == 1 ? R.color.colorAppTravelTimeText : R.color.colorAppWhite),
					time.getCurrentTextColor());
		}

		String other = origins.get(1).getAsJsonObject().getAsJsonObject("from").get("name").getAsString();
		// Clicking the title opens a PopupMenu, and the listener is called directly for the item
		// titled with the second origin. If no title matches, nothing is clicked and the next
		// assert fails.
		activity.findViewById(R.id.rl_bts_content_title).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++) {
			MenuItem item = popup.getMenu().getItem(i);
			if (item.getTitle().equals(other))
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
		}
		assertEquals(other, text(activity, R.id.tv_drop_down_title));
		// A fresh activity shows the same origin, which proves the choice outlives the instance
		// that made it.
		assertEquals(other, text(startTravelTimes(), R.id.tv_drop_down_title));
		// POLLING_INTERVAL is passed as the delay so the looper reaches this screen's next poll.
		assertFailedPollIsSilent(WorkspaceActivity.POLLING_INTERVAL);
	}

	@Test
	public void weatherPutsAMarkerOnEachStation() throws Exception {
		final WeatherWorkspaceActivity activity = Robolectric.buildActivity(WeatherWorkspaceActivity.class,
				WeatherWorkspaceActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
		JsonObject weather = json("/weather").getAsJsonObject();
		// The test needs both the map and a finished refresh, so the markers for the loaded data
		// exist before any tap.
		tickUntil(() -> activity.getMap() != null && !activity.getSwipeRefreshLayout().isRefreshing());
		for (String station : new String[]{"north", "east", "south", "west"}) {
			// Zoomed out to the city, every station shows; a tap on a marker that nobody handles centres the map on it.
			activity.findViewById(R.id.iv_workspace_map_zoom_out).performClick();
			LatLng position = position(weather.getAsJsonObject(station));
			// Zooming out is the step that must bring each station into the bounds that isInBounds
			// checks.
			assertTrue(activity.isInBounds(position));
			tap(activity, position);
			// The target must equal the position exactly, so a tap that reached nothing (no camera
			// move) fails here.
			assertEquals(position, activity.getMap().getCameraPosition().target);
		}
		assertFailedPollIsSilent(WorkspaceActivity.POLLING_INTERVAL);
	}

	@Test
	public void pedestrianZoneTapShowsItsHoursEntrancesAndNavigates() throws Exception {
		final PedestrianZoneWorkspaceActivity activity = Robolectric.buildActivity(PedestrianZoneWorkspaceActivity.class,
				PedestrianZoneWorkspaceActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
		JsonArray zones = json("/pedestrianzones").getAsJsonArray();
		tickUntil(() -> activity.getMap() != null && !activity.getSwipeRefreshLayout().isRefreshing());
		// The last tapped zone is the first one, whose sheet is then read in full.
		for (int i = zones.size() - 1; i >= 0; i--) {
			JsonObject zone = zones.get(i).getAsJsonObject();
			JsonArray area = zone.getAsJsonArray("area");
			// This sums the vertex averages, e.g. a square with corners (0,0), (0,2), (2,2), (2,0)
			// gives (1,1). That point lies inside a convex area, so the tap hits the zone.
			double lat = 0, lng = 0;
			for (JsonElement point : area) {
				lat += point.getAsJsonObject().get("lat").getAsDouble() / area.size();
				lng += point.getAsJsonObject().get("lng").getAsDouble() / area.size();
			}
			tap(activity, new LatLng(lat, lng));
			assertSheet(activity, R.id.tv_bts_header_pedestrian_name, zone.get("name").getAsString());
			JsonElement opened = zone.get("opened");
			// A JSON null "opened" expects string_na, true expects the opened string and false
			// expects the closed string.
			assertEquals(activity.getString(opened.isJsonNull() ? R.string.string_na : opened.getAsBoolean()
					? R.string.workspace_pedestrian_zone_opened : R.string.workspace_pedestrian_zone_closed), text(activity, R.id.tv_bts_header_pedestrian_state));
		}

		// The loop ran backward, so the sheet open now belongs to zone 0, and its details can be
		// read without another tap.
		JsonObject first = zones.get(0).getAsJsonObject();
		assertEquals(first.getAsJsonObject("openingHours").get("monday").getAsString(), text(activity, R.id.tv_opening_hours_monday_value));
		ViewGroup entrances = (ViewGroup) activity.findViewById(R.id.ll_entries);
		assertEquals(first.getAsJsonArray("entrances").size(), entrances.getChildCount());
		JsonObject entrance = first.getAsJsonArray("entrances").get(0).getAsJsonObject();
		entrances.getChildAt(0).performClick();
		Intent navigation = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, navigation.getAction());
		// The expected URI is "geo:0,0?q=lat,lng (name)", e.g. 38.4, 27.1 and "Gate" give
		// "geo:0,0?q=38.4,27.1 (Gate)", using Java's double formatting.
		assertEquals("geo:0,0?q=" + entrance.get("lat").getAsDouble() + "," + entrance.get("lng").getAsDouble()
				+ " (" + entrance.get("name").getAsString() + ")", navigation.getData().toString());
		assertFailedPollIsSilent(WorkspaceActivity.POLLING_INTERVAL);
	}

	@Test
	public void closureEndMarkerAndDetourTapsShowTheirClosure() throws Exception {
		final ClosuresWorkspaceActivity activity = Robolectric.buildActivity(ClosuresWorkspaceActivity.class,
				ClosuresWorkspaceActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
		JsonArray closures = json("/closures").getAsJsonArray();
		tickUntil(() -> activity.getMap() != null && !activity.getSwipeRefreshLayout().isRefreshing());
		for (JsonElement element : closures) {
			JsonObject closure = element.getAsJsonObject();
			// The first end marker, then a bend of the detour, which only the detour's polyline passes.
			tap(activity, position(closure.getAsJsonArray("path").get(0).getAsJsonObject()));
			assertClosureSheet(activity, closure);
			// Hiding the sheet and waiting for HIDDEN makes the detour check prove that the tap
			// opened the sheet again, rather than reading the one left open.
			activity.findViewById(R.id.ll_bts_header_closures_close).performClick();
			tickUntil(() -> activity.getCurrBtsState() == WorkspaceActivity.BOTTOM_SHEET_STATE_HIDDEN);
			// Point 1 of the first route is used, so each closure needs a route path of at least
			// two points.
			tap(activity, position(closure.getAsJsonArray("routes").get(0).getAsJsonObject().getAsJsonArray("path").get(1).getAsJsonObject()));
			assertClosureSheet(activity, closure);
		}
		// A failed poll shows no no-data dialog; a poll with new details of the open closure shows them.
		assertFailedPollIsSilent(WorkspaceActivity.POLLING_INTERVAL);
		// The edited array changes only the served copy. The last closure is the one whose sheet
		// is open after the loop.
		closures.get(closures.size() - 1).getAsJsonObject().addProperty("description", "Reopens tomorrow.");
		// poll closes the AutoCloseable from apiReplying once the reply has been handled.
		poll(WorkspaceActivity.POLLING_INTERVAL, TestServer.apiReplying("/closures", closures.toString()));
		assertEquals("Reopens tomorrow.", text(activity, R.id.tv_bts_content_description));
	}

	@Test
	public void accidentTapShowsItsTitleTimeSpanAndDescription() throws Exception {
		final AccidentsWorkspaceActivity activity = Robolectric.buildActivity(AccidentsWorkspaceActivity.class,
				AccidentsWorkspaceActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
		JsonArray accidents = json("/accidents").getAsJsonArray();
		tickUntil(() -> activity.getMap() != null && !activity.getSwipeRefreshLayout().isRefreshing());
		for (JsonElement element : accidents) {
			JsonObject accident = element.getAsJsonObject();
			tap(activity, position(accident));
			assertSheet(activity, R.id.tv_bts_header_accidents_name, accident.get("title").getAsString());
			assertEquals(timeSpan(activity, accident), text(activity, R.id.tv_bts_header_accidents_date));
			assertEquals(accident.get("description").getAsString(), text(activity, R.id.tv_bts_content_description));
		}
		// A failed poll shows no no-data dialog; a poll without the selected accident, whose one accident has no
		// location, drops the selection, and zooming out goes to the default location.
		assertFailedPollIsSilent(WorkspaceActivity.POLLING_INTERVAL);
		// The lone accident has a title but no lat, lng, from or to.
		poll(WorkspaceActivity.POLLING_INTERVAL, TestServer.apiReplying("/accidents", "[{\"title\": \"Kaza\"}]"));
		// There is no assert here; the test fails only if the click's handler throws, since
		// performClick runs it synchronously.
		activity.findViewById(R.id.iv_workspace_map_zoom_out).performClick();
	}

	@Test
	public void refusedLocationPermissionShowsThePermissionDialog() throws Exception {
		final AccidentsWorkspaceActivity activity = Robolectric.buildActivity(AccidentsWorkspaceActivity.class,
				AccidentsWorkspaceActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
		// The screen asks for the permission while it starts, and the test waits for that request
		// to be recorded.
		tickUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
		String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		// Every requested permission gets DENIED; a new int array starts at zero, which is not the
		// denied value, so the fill is needed.
		int[] refused = new int[permissions.length];
		Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
		// The request code is reused so the activity treats this as the answer to its own request.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, permissions, refused);
		tickUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dialog_location_permission_title), shadowOf(dialog).getTitle().toString());
	}

	/**
	 * Lets the next poll run while the traffic API is down: it fails, but shows no dialog.
	 */
	static void assertFailedPollIsSilent(long delayMs) throws Exception {
		// The API is down only until poll's try block closes the AutoCloseable.
		poll(delayMs, TestServer.apiDown());
		// This checks the latest dialog of the whole test, so a dialog shown earlier in the same
		// test would also fail it.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static TravelTimeWorkspaceActivity startTravelTimes() throws Exception {
		final TravelTimeWorkspaceActivity activity = Robolectric.buildActivity(TravelTimeWorkspaceActivity.class,
				TravelTimeWorkspaceActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
		// Callers read the sheet right away, so the wait ends only once the sheet has collapsed
		// into view.
		tickUntil(() -> activity.getCurrBtsState() == WorkspaceActivity.BOTTOM_SHEET_STATE_COLLAPSED);
		return activity;
	}

	private static void assertClosureSheet(ClosuresWorkspaceActivity activity, JsonObject closure) throws Exception {
		assertSheet(activity, R.id.tv_bts_header_closures_name, closure.get("title").getAsString());
		assertEquals(timeSpan(activity, closure), text(activity, R.id.tv_bts_header_closures_date));
		assertEquals(closure.get("description").getAsString(), text(activity, R.id.tv_bts_content_description));
	}

	/**
	 * Waits for the sheet to peek with the title.
	 */
	private static void assertSheet(final WorkspaceActivity activity, final int titleId, String title) throws Exception {
		// Checking both the state and the title stops a sheet that is still open for the previous
		// item from ending the wait.
		tickUntil(() -> activity.getCurrBtsState() == WorkspaceActivity.BOTTOM_SHEET_STATE_COLLAPSED && title.equals(text(activity, titleId)));
	}

	private static String timeSpan(WorkspaceActivity activity, JsonObject item) {
		// "from" and "to" are parsed by Joda's DateTime.parse, formatted by the app's own helper
		// and joined with an en dash.
		return Utils.getFormattedDateAndTime(DateTime.parse(item.get("from").getAsString()), activity) + " – "
				+ Utils.getFormattedDateAndTime(DateTime.parse(item.get("to").getAsString()), activity);
	}

	private static int bars(DAIWorkspaceActivity activity) {
		// Each child view of graph_bars counts as one bar.
		return ((ViewGroup) activity.findViewById(R.id.graph_bars)).getChildCount();
	}

	private static LatLng position(JsonObject item) {
		return new LatLng(item.get("lat").getAsDouble(), item.get("lng").getAsDouble());
	}

	/**
	 * Lets the looper's clock pass the poll delay while the traffic API is the given one, and the poll's reply arrive.
	 */
	static void poll(long delayMs, AutoCloseable api) throws Exception {
		try (AutoCloseable ignored = api) {
			// The order matters: idling past the delay fires the poll, the server finishes its
			// work, and then another second lets the reply's callbacks run on the main looper.
			// Only after that does try-with-resources restore the API.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delayMs));
			TestServer.idleUntilTasksDone();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	/**
	 * A finger's tap on the map view a pixel above where the point is shown (on a marker that stands there), after
	 * panning the map to it if it is off screen.
	 */
	static void tap(WorkspaceActivity activity, LatLng position) throws Exception {
		GoogleMap map = activity.getMap();
		View view = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_map).getView();
		Point p = map.getProjection().toScreenLocation(position);
		// The point counts as off screen when it falls outside the map view's pixel bounds. In
		// that case the camera centres on it and the projection is computed again.
		if (p.x < 0 || p.y < 0 || p.x >= view.getWidth() || p.y >= view.getHeight()) {
			map.moveCamera(CameraUpdateFactory.newLatLng(position));
			p = map.getProjection().toScreenLocation(position);
		}
		long now = SystemClock.uptimeMillis();
		// Markers are anchored at the bottom centre by default, so their icon stands just above
		// the point, and one pixel up lands on the icon.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y - 1, 0));
		// The UP event comes 50 ms after DOWN at the same pixel, so the map reads a tap, not a
		// drag.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y - 1, 0));
		// An always-true condition just gives the looper a turn, so the tap's handlers run before
		// the caller asserts.
		tickUntil(() -> true);
	}
}
