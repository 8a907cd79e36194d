/*
 * UI tests for the public transport screens under Robolectric, which records activity starts
 * without launching them. Each journey opens SearchActivity in public transport mode and picks
 * places in StopsActivity by typing a mask and tapping the matching suggestion. The result then
 * travels back to SearchActivity through receiveResult. Every further screen is built by hand from
 * the intent that started() pulls off the application's started-activity queue. Asynchronous loads
 * are awaited with TestServer's idleUntil and tickUntil. Because the java.util and Joda default
 * zones are global, setUp moves both so the local clock reads midday and tearDown puts them back
 * for later tests.
 */
package com.tk.ibb.izmirtrafik.public_transport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.TestServer;
import com.tk.ibb.izmirtrafik.public_transport.activity.ConnectionActivity;
import com.tk.ibb.izmirtrafik.public_transport.activity.ConnectionActivity.JourneyDetailActivityParam;
import com.tk.ibb.izmirtrafik.public_transport.activity.ResultsActivity;
import com.tk.ibb.izmirtrafik.public_transport.activity.RouteResultActivity;
import com.tk.ibb.izmirtrafik.public_transport.activity.SearchActivity;
import com.tk.ibb.izmirtrafik.public_transport.activity.StopsActivity;
import com.tk.ibb.izmirtrafik.public_transport.activity.StopsMapActivity;
import com.tk.ibb.izmirtrafik.public_transport.activity.TrainActivity;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsConnections.CrwsConnectionInfo;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsEnums;
import com.tk.ibb.izmirtrafik.public_transport.lib.adapter.base.BaseAdapterInfiniteStartEnd;
import com.tk.ibb.izmirtrafik.view.public_transport.BottomSheetVehicles;
import com.tk.ibb.izmirtrafik.view.public_transport.TrainView;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashSet;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.tk.ibb.izmirtrafik.TestServer.text;
import static org.robolectric.Shadows.shadowOf;

/**
 * Public transport: places, the connection search, its results, connection and leg detail, and the walking route,
 * from SearchActivity as the dashboard starts it, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicTransportTest {

	/**
	 * The default zone as it was before setUp, kept so tearDown can restore it.
	 */
	private TimeZone zone;

	@Before
	public void setUp() throws Exception {
		TestServer.ensureStarted();
		// The device (and the timetable) clock runs in a zone where it is now about midday, so that trips run.
		zone = TimeZone.getDefault();
		// floorMod(24 - h, 24) - 12 gives an offset from -12 to +11 that places local time at hour
		// 12; at 15:40 UTC, floorMod(9, 24) - 12 = -3, giving 12:40 local, and at 03:00 UTC the
		// offset is +9.
		int offset = Math.floorMod(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
		// Joda-Time keeps a default zone of its own, separate from java.util, so it is set to the
		// same offset.
		DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));
	}

	@After
	public void tearDown() {
		// Both defaults are restored, otherwise the shifted zone would leak into tests that run
		// afterwards.
		TimeZone.setDefault(zone);
		DateTimeZone.setDefault(DateTimeZone.forTimeZone(zone));
	}

	@Test
	public void choosingTwoStopsAndSearchingListsConnections() throws Exception {
		ResultsActivity results = search("Konak", "Bornova");
		ListView list = (ListView) results.findViewById(R.id.list);
		// getView with a null convertView builds the row straight from the adapter, whether or not
		// the list has been laid out.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Konak", text(row, R.id.txt_dep_stop));
		assertEquals("Bornova", text(row, R.id.txt_arr_stop));
	}

	@Test
	public void scrollingToTheEndAddsLaterConnections() throws Exception {
		ResultsActivity results = search("Konak", "Bornova");
		final ListView list = (ListView) results.findViewById(R.id.list);
		final BaseAdapterInfiniteStartEnd<?> adapter = (BaseAdapterInfiniteStartEnd<?>) list.getAdapter();
		final int count = adapter.getItemsCount();
		// Selecting the last row takes the list to its end; the test passes only once the adapter
		// holds more connections than before.
		list.setSelection(count - 1);
		TestServer.tickUntil(() -> adapter.getItemsCount() > count);
	}

	@Test
	public void pullingLoadsEarlierConnectionsAndATapMeanwhileOpensTheTappedOne() throws Exception {
		ResultsActivity results = search("Konak", "Bornova");
		final ListView list = (ListView) results.findViewById(R.id.list);
		final BaseAdapterInfiniteStartEnd<?> adapter = (BaseAdapterInfiniteStartEnd<?>) list.getAdapter();
		// getItemAt counts connections only, while getItem counts list rows, which can include a
		// loading row that returns null.
		CrwsConnectionInfo first = (CrwsConnectionInfo) adapter.getItemAt(0);
		final int count = adapter.getItemsCount();
		// The pull gesture ends in the layout's refresh listener.
		Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((OnRefreshListener) listener.get(results.findViewById(R.id.swipe_refresh_layout))).onRefresh();
		// While they load, a loading row stands first; the row of the first connection is tapped.
		assertNull(adapter.getItem(0));
		// The loading row pushes the connections down, so the tapped row's position is found by
		// searching rather than assumed to be 0.
		int position = 0;
		while (adapter.getItem(position) != first)
			position++;
		// The tap comes while the earlier connections are still loading.
		shadowOf(list).performItemClick(position);
		Intent intent = started(ConnectionActivity.class);
		// ConnectionActivity's parameter travels under the "activityParam" extra and must carry
		// the tapped connection's id.
		assertEquals(first.getId(), ((JourneyDetailActivityParam) intent.getParcelableExtra("activityParam")).optParam.getConnId());
		TestServer.tickUntil(() -> adapter.getItemsCount() > count);
		// The earlier connections are inserted in front, so the old first one moves to index new
		// count minus old count; with 5 before and 8 after, it sits at index 3.
		assertEquals(first, adapter.getItemAt(adapter.getItemsCount() - count));
		// The rows on screen stay where they were: the first connection is still the top row.
		assertEquals(first, adapter.getItem(list.getFirstVisiblePosition()));
	}

	@Test
	public void openingAConnectionShowsItsLegsAndALegItsStopsAndDelay() throws Exception {
		ResultsActivity results = search("Konak", "Bornova");
		ListView list = (ListView) results.findViewById(R.id.list);
		shadowOf(list).performItemClick(0);
		// setup() runs the whole lifecycle up to visible on the activity built from the recorded
		// intent.
		final ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class, started(ConnectionActivity.class)).setup().get();
		// The first TrainView is found by a depth-first search under the content root, which may
		// not exist until the connection has loaded.
		TestServer.tickUntil(() -> connection.findViewById(R.id.root_content) != null
				&& first(connection.findViewById(R.id.root_content), TrainView.class) != null);
		TrainView leg = first(connection.findViewById(R.id.root_content), TrainView.class);
		assertEquals("Konak", text(leg, R.id.txt_dep_stop));
		leg.performClick();
		// Only create() runs at first, so the zoom-out click lands before the rest of the
		// lifecycle and before any leg can be drawn.
		ActivityController<TrainActivity> controller = Robolectric.buildActivity(TrainActivity.class, started(TrainActivity.class)).create();
		// Zoom-out tapped before the leg is on the map does nothing.
		controller.get().findViewById(R.id.iv_workspace_map_zoom_out).performClick();
		// The remaining lifecycle steps run by hand in the order setup() would use, with
		// postCreate between start and resume.
		final TrainActivity train = controller.start().postCreate(null).resume().visible().get();
		TestServer.tickUntil(() -> train.findViewById(R.id.root_stops) != null
				&& ((ViewGroup) train.findViewById(R.id.root_stops)).getChildCount() > 0);
		ViewGroup stops = (ViewGroup) train.findViewById(R.id.root_stops);
		// A leg has at least a departure stop and an arrival stop.
		assertTrue(stops.getChildCount() >= 2);
		assertEquals(View.VISIBLE, train.findViewById(R.id.txt_delay).getVisibility());
	}

	@Test
	public void walkingModeShowsTheRouteWithDistanceAndDuration() throws Exception {
		// start() leaves the screen in public transport mode, and the click below switches it to
		// walking.
		SearchActivity search = start();
		search.findViewById(R.id.iv_by_foot).performClick();
		// The typed mask and the suggestion text differ here, and pickPlace waits for the row
		// whose text equals the last argument.
		pickPlace(search, R.id.btn_from, "Konak", "Konak Meydanı, Konak, İzmir, Türkiye");
		pickPlace(search, R.id.btn_to, "Alsancak", "Alsancak Garı, Konak, İzmir, Türkiye");
		// A search whose progress dialog is cancelled opens no route.
		search.findViewById(R.id.btn_search).performClick();
		// Running pending transactions makes the progress fragment added by the click findable by
		// its tag.
		search.getSupportFragmentManager().executePendingTransactions();
		DialogFragment progress = (DialogFragment) search.getSupportFragmentManager().findFragmentByTag(com.tk.ibb.izmirtrafik.public_transport.lib.dialog.ProgressDialog.DEFAULT_FRAGMENT_TAG);
		// Calling onCancel with the fragment's own dialog acts as if the user had dismissed it.
		progress.onCancel(progress.getDialog());
		TestServer.idleUntilTasksDone();
		// Draining the queue also clears it, so the started() call after the second search sees
		// only starts that happen from then on.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			assertFalse(i.getComponent() != null && RouteResultActivity.class.getName().equals(i.getComponent().getClassName()));

		search.findViewById(R.id.btn_search).performClick();
		// The second search is left to finish, so it must start the route screen.
		final RouteResultActivity route = Robolectric.buildActivity(RouteResultActivity.class, started(RouteResultActivity.class)).setup().get();
		TestServer.tickUntil(() -> route.findViewById(R.id.tv_time_and_distance) != null);
		String timeAndDistance = text(route.getWindow().getDecorView(), R.id.tv_time_and_distance);
		// The distance can be in kilometres or in metres, and the text is passed as the message so
		// a failure shows it.
		assertTrue(timeAndDistance, timeAndDistance.contains("km") || timeAndDistance.contains(" m"));
		assertTrue(timeAndDistance, timeAndDistance.contains("min"));
	}

	@Test
	public void choosingMyLocationBeforeAFixReturnsIt() throws Exception {
		// The map opens on a "my location" place while the device has no fix yet.
		final StopsMapActivity map = Robolectric.buildActivity(StopsMapActivity.class, StopsMapActivity.createIntent(RuntimeEnvironment.getApplication(),
				new StopsMapActivity.StopsMapActivityParam(true, false, "From", CrwsEnums.locTag + " 38.4189 27.1287", true, true))).setup().get();
		// The place text is CrwsEnums.locTag followed by two coordinates; the test waits for the
		// label to show the my_location string and then expects the choose button to return
		// RESULT_OK.
		TestServer.tickUntil(() -> text(map, R.id.txt_stop).startsWith(map.getString(R.string.my_location)));
		map.findViewById(R.id.btn_choose).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
	}

	@Test
	public void theVehicleSheetShowsTheSavedChoiceAgain() {
		// Opened again over a choice of bus alone, the sheet shows the saved choice, tram alone.
		BottomSheetVehicles sheet = (BottomSheetVehicles) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.layout_bts_vehicles, null);
		// Each call gets a new mutable HashSet, and the second call, with a different value, must
		// leave only the tram box checked.
		sheet.setupData(new HashSet<Integer>(Collections.singleton(2)), null);
		sheet.setupData(new HashSet<Integer>(Collections.singleton(3)), null);
		assertFalse(((CheckBox) sheet.findViewById(R.id.cb_bus)).isChecked());
		assertTrue(((CheckBox) sheet.findViewById(R.id.cb_tram)).isChecked());
	}

	@Test
	public void anUnknownPlaceReopensItsPicker() throws Exception {
		SearchActivity search = start();
		// Typed text with Done is kept as an unconfirmed name; the service cannot resolve it.
		search.findViewById(R.id.btn_from).performClick();
		Intent intent = started(StopsActivity.class);
		StopsActivity stops = Robolectric.buildActivity(StopsActivity.class, intent).setup().get();
		EditText editText = (EditText) stops.findViewById(R.id.edit_text);
		editText.setText("Xyzzy");
		// The keyboard's action key sends the field's action.
		editText.onEditorAction(editText.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		// The result goes back with the same intent that started the picker, so SearchActivity can
		// match it to its request.
		shadowOf(search).receiveResult(intent, Activity.RESULT_OK, shadowOf(stops).getResultIntent());
		pickPlace(search, R.id.btn_to, "Bornova", "Bornova");
		search.findViewById(R.id.btn_search).performClick();
		// Because the from-place cannot be resolved, the search opens StopsActivity again instead
		// of the results, with the typed text already in its field.
		StopsActivity again = Robolectric.buildActivity(StopsActivity.class, started(StopsActivity.class)).setup().get();
		assertEquals("Xyzzy", ((EditText) again.findViewById(R.id.edit_text)).getText().toString());
	}

	@Test
	public void aTransitServiceErrorShowsItsDialog() throws Exception {
		SearchActivity search = start();
		pickPlace(search, R.id.btn_from, "Konak", "Konak");
		// The same place is used for both ends so that the search is rejected.
		pickPlace(search, R.id.btn_to, "Konak", "Konak");
		search.findViewById(R.id.btn_search).performClick();
		// The progress dialog gives way to the error dialog.
		TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(search.getString(R.string.param_err_from_to_overlap), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Starts the search as the dashboard does, in public transport mode (the mode is kept between runs).
	 */
	private static SearchActivity start() {
		// createIntent builds the same intent the dashboard uses to open the search.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, SearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
		// The mode survives from earlier runs, so it is set with a click every time.
		search.findViewById(R.id.iv_by_publictransport).performClick();
		return search;
	}

	/**
	 * Each name serves both as the typed mask and as the suggestion to tap, so a suggestion whose
	 * text matches exactly must appear.
	 */
	private static ResultsActivity search(String from, String to) throws Exception {
		SearchActivity search = start();
		pickPlace(search, R.id.btn_from, from, from);
		pickPlace(search, R.id.btn_to, to, to);
		search.findViewById(R.id.btn_search).performClick();
		return Robolectric.buildActivity(ResultsActivity.class, started(ResultsActivity.class)).setup().get();
	}

	/**
	 * Opens the place picker from the button, types the mask and taps the suggestion named name.
	 */
	private static void pickPlace(SearchActivity search, int buttonId, String mask, final String name) throws Exception {
		search.findViewById(buttonId).performClick();
		Intent intent = started(StopsActivity.class);
		StopsActivity stops = Robolectric.buildActivity(StopsActivity.class, intent).setup().get();
		((EditText) stops.findViewById(R.id.edit_text)).setText(mask);
		final ListView list = (ListView) stops.findViewById(R.id.list);
		// A one-element array lets the lambda store the found row, because lambdas can capture
		// only effectively final locals.
		final int[] row = {-1};
		// rowOf returns -1 until a matching suggestion appears, and its result is saved for the
		// click below.
		TestServer.idleUntil(() -> (row[0] = rowOf(list, name)) >= 0);
		shadowOf(list).performItemClick(row[0]);
		// The picker's result intent is delivered with the intent that started it, as the system
		// would deliver it.
		shadowOf(search).receiveResult(intent, Activity.RESULT_OK, shadowOf(stops).getResultIntent());
	}

	/**
	 * Waits for the app to start a screen of the given class; other starts (such as permission requests) are passed
	 * over.
	 */
	private static Intent started(final Class<? extends Activity> type) throws Exception {
		// A one-element array holds the match so the lambda passed to idleUntil can set it.
		final Intent[] ret = {null};
		TestServer.idleUntil(() -> {
			// Each intent taken from the queue is consumed, including any that do not match, so
			// later calls never see those skipped starts; the loop stops at the first match or
			// when the queue is empty.
			for (Intent i; ret[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				ret[0] = i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()) ? i : null;
			return ret[0] != null;
		});
		return ret[0];
	}

	private static int rowOf(ListView list, String text) {
		// Each row is built with getView, and its R.id.text must equal the text exactly; when no
		// row matches, the method returns -1.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(text(list.getAdapter().getView(i, null, list), R.id.text)))
				return i;
		}
		return -1;
	}

	/**
	 * Depth-first, pre-order search in which the root itself may match; it returns null when no
	 * view of the given type exists.
	 */
	private static <T extends View> T first(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T ret = first(((ViewGroup) root).getChildAt(i), type);
				if (ret != null)
					return ret;
			}
		}
		return null;
	}
}
