/*
 * Runs the real app under Robolectric against the replacement server that TestServer starts, and
 * takes expected values from that server's own replies rather than from fixed numbers. Each test
 * starts the dashboard through the manifest's launcher intent, then uses TestServer's idle helpers
 * to run the main looper until network results have been delivered. SharedPreferences outlive a
 * single test within the process, so tests that read saved values reset them first. Failures are
 * produced with TestServer.apiDown, whose handle is closed to restore the address.
 */
package com.tk.ibb.izmirtrafik.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.TestServer;
import com.tk.ibb.izmirtrafik.common.App;
import com.tk.ibb.izmirtrafik.common.SharedPreferencesManager;
import com.tk.ibb.izmirtrafik.fragment.AboutSupportFragment;
import com.tk.ibb.izmirtrafik.public_transport.activity.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.tk.ibb.izmirtrafik.TestServer.json;
import static com.tk.ibb.izmirtrafik.TestServer.text;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app from its launcher against the replacement server: the dashboard's tiles, its offline text and polling,
 * the About screen with its contact actions and the support form.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardAndAboutTest {

	private App app;

	@Before
	public void setUp() throws Exception {
		// Only the first test of a run starts the server; later calls find the address property
		// already set.
		TestServer.ensureStarted();
		app = (App) RuntimeEnvironment.getApplication();
	}

	@Test
	public void dashboardShowsTheServerCountsAndEachTileOpensItsScreen() throws Exception {
		DashboardActivity dashboard = launch().get();
		GridView grid = dashboard.findViewById(R.id.gv_tiles);
		// The grid gets its children only after the dashboard's fetch has returned, so this waits
		// for the reply.
		TestServer.idleUntil(() -> grid.getChildCount() > 0);
		// This is the same reply the app received, so the expected counts follow whatever the
		// server holds.
		JsonObject reply = json("/dashboard").getAsJsonObject();

		// Insertion order is kept, so comparing the two maps as strings also checks that the tiles
		// appear in grid order.
		Map<String, String> shown = new LinkedHashMap<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			View tile = grid.getChildAt(i);
			shown.put(text(tile, R.id.tv_tile_title), text(tile, R.id.tv_tile_value) + " " + text(tile, R.id.tv_tile_value_unit));
		}
		Map<String, String> expected = new LinkedHashMap<>();
		// A tile without a value has an empty value and an empty unit, which the joining space
		// turns into " ".
		expected.put(app.getString(R.string.title_dai_workspace), " ");
		expected.put(app.getString(R.string.title_cameras), " ");
		expected.put(app.getString(R.string.title_travel_time), " ");
		expected.put(app.getString(R.string.title_public_transport), " ");
		expected.put(app.getString(R.string.title_bus_lines), " ");
		expected.put(app.getString(R.string.title_parking), count(reply, "parkingTile", "free") + " free spaces");
		expected.put(app.getString(R.string.title_pharmacy), count(reply, "pharmaciesTile", "opened") + " open");
		expected.put(app.getString(R.string.title_closures), count(reply, "closuresTile", "count") + " ");
		expected.put(app.getString(R.string.title_accidents), count(reply, "accidentsTile", "count") + " ");
		expected.put(app.getString(R.string.title_pedestrian_zones), count(reply, "pedestrianZonesTile", "opened") + " open");
		// The temperature is formatted with the default locale's NumberFormat, so the expected
		// decimal separator follows the locale the test runs in.
		expected.put(app.getString(R.string.title_weather),
				NumberFormat.getInstance().format(reply.getAsJsonObject("weatherTile").get("airTemperature").getAsDouble()) + " °C");
		assertEquals(expected.toString(), shown.toString());

		// The order matches the grid: entry i is the screen that tile i must start.
		Class<?>[] screens = {DAIWorkspaceActivity.class, CamerasWorkspaceActivity.class, TravelTimeWorkspaceActivity.class,
				SearchActivity.class, BusLinesChooseLineActivity.class, ParkingWorkspaceActivity.class,
				PharmaciesWorkspaceActivity.class, ClosuresWorkspaceActivity.class, AccidentsWorkspaceActivity.class,
				PedestrianZoneWorkspaceActivity.class, WeatherWorkspaceActivity.class};
		// The preferences live for the whole process, so an earlier test may have saved a line.
		new SharedPreferencesManager(app).saveLastSelectedBusLine(null);
		for (int i = 0; i < screens.length; i++) {
			// getNextStartedActivity takes the intent off the recorded queue, so each check sees
			// only the start caused by its own click.
			grid.performItemClick(grid.getChildAt(i), i, 0);
			assertEquals(screens[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		}
		// With a saved line the bus lines tile goes straight to the map.
		new SharedPreferencesManager(app).saveLastSelectedBusLine("1");
		// Position 4 is the bus lines tile, as in the screens array.
		grid.performItemClick(grid.getChildAt(4), 4, 0);
		assertEquals(BusLinesWorkspaceActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

		dashboard.findViewById(R.id.iv_dashboard_info).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineDashboardShowsTheNoDataTextAndLoadsOnReconnect() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network info, Utils.checkInternetConnection returns false, so the
		// dashboard treats itself as offline from launch.
		shadowOf(cm).setActiveNetworkInfo(null);
		DashboardActivity dashboard = launch().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, dashboard.findViewById(R.id.gv_tiles).getVisibility());
		assertEquals(app.getString(R.string.task_data_empty), text(dashboard, R.id.tv_data));

		shadowOf(cm).setActiveNetworkInfo(online);
		// The connectivity broadcast comes after the restored info, so a receiver that reads the
		// state then finds the device online.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		GridView grid = dashboard.findViewById(R.id.gv_tiles);
		// Both conditions are needed: the grid must be shown again and must also hold items.
		TestServer.idleUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() > 0);
		assertEquals(View.GONE, dashboard.findViewById(R.id.tv_data).getVisibility());
	}

	@Test
	public void dashboardPollsEveryThirtySecondsWhileVisible() throws Exception {
		// The preferences are static for the process: an earlier test's load must not count as this one's.
		SharedPreferencesManager prefs = new SharedPreferencesManager(app);
		// Zero means no load yet, so the wait below can end only on a fetch made by this test.
		prefs.saveLastDashboardDataTime(0);
		ActivityController<DashboardActivity> controller = launch();
		TestServer.idleUntil(() -> prefs.getSavedLastDashboardDataTime() > 0);
		long loaded = prefs.getSavedLastDashboardDataTime();

		// The next fetch comes 30 s after the load (the saved time is the wall clock of the last reply).
		idleFor(29);
		assertEquals(loaded, prefs.getSavedLastDashboardDataTime());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The clock jump only starts the fetch, so this waits for its reply to change the saved
		// time.
		TestServer.idleUntil(() -> prefs.getSavedLastDashboardDataTime() != loaded);

		long polled = prefs.getSavedLastDashboardDataTime();
		// A failed poll keeps the tiles.
		MapScreensTest.poll(30000, TestServer.apiDown());
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.gv_tiles).getVisibility());
		// Once the activity is paused and stopped, polling must end: 60 s, two poll periods, later
		// the saved time is still that of the last poll.
		controller.pause().stop();
		idleFor(60);
		assertEquals(polled, prefs.getSavedLastDashboardDataTime());
	}

	@Test
	public void aboutShowsTheAppVersionAndContactActionsStartTheirIntents() throws Exception {
		AboutActivity about = openAbout();
		assertEquals("Version 1.0 (1)", text(about, R.id.tv_version));

		about.findViewById(R.id.tv_phone1).performClick();
		Intent dial = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// A tel: URI built with Uri.fromParts keeps the number, spaces included, as its
		// scheme-specific part.
		assertEquals("+90 232 000 00 01", dial.getData().getSchemeSpecificPart());
		about.findViewById(R.id.tv_email1).performClick();
		// Intent.createChooser wraps the mail intent, so the SENDTO intent is read from the
		// chooser's EXTRA_INTENT.
		Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("info@example.com", mail.getData().getSchemeSpecificPart());
		about.findViewById(R.id.iv_twitter).performClick();
		Intent web = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://twitter.com/examplecity", web.getData().toString());
	}

	@Test
	public void supportFormRefusesEmptyFieldsAndBadEmailAndSendsAGoodOne() throws Exception {
		AboutActivity about = openAbout();
		((TabLayout) about.findViewById(R.id.tl_about)).getTabAt(2).select();
		// The form's views exist only after the looper has run the tab change.
		TestServer.idleUntil(() -> about.findViewById(R.id.et_form_title) != null);
		View send = about.findViewById(R.id.btn_send);

		send.performClick();
		// Sending an empty form checks empty fields first; the address format is checked only once
		// every field is filled.
		assertEquals(app.getString(R.string.about_support_sent_field_empty), dialogMessage());

		fillForm(about, "not an address");
		send.performClick();
		assertEquals(app.getString(R.string.about_support_sent_email_format_incorrect), dialogMessage());

		((TextView) about.findViewById(R.id.et_form_email)).setText("ada@example.com");
		// try-with-resources restores the API address even if the wait below times out.
		try (AutoCloseable down = TestServer.apiDown()) {
			send.performClick();
			TestServer.idleUntil(() -> app.getString(R.string.about_support_sent_error).equals(dialogMessage()));
		}
		// A failed send keeps what the user typed.
		assertEquals("Broken light", text(about, R.id.et_form_title));

		send.performClick();
		TestServer.idleUntil(() -> app.getString(R.string.about_support_sent_successfully).equals(dialogMessage()));
		// After a successful send the form is cleared.
		assertEquals("", text(about, R.id.et_form_title));
	}

	@Test
	public void supportSendThatFailsAfterTheUserLeftTheScreenShowsNothing() throws Exception {
		AboutActivity about = openAbout();
		((TabLayout) about.findViewById(R.id.tl_about)).getTabAt(2).select();
		TestServer.idleUntil(() -> about.findViewById(R.id.et_form_title) != null);
		fillForm(about, "ada@example.com");
		List<Runnable> sends = new ArrayList<>();
		// The send task's runnable is captured instead of run, so the request is held until after
		// the fragment has been removed.
		ShadowPausedAsyncTask.overrideExecutor(sends::add);
		about.findViewById(R.id.btn_send).performClick();
		// Restores the normal executor so later tasks in this process run as usual.
		ShadowPausedAsyncTask.reset();
		FragmentManager fragments = about.getSupportFragmentManager();
		for (Fragment fragment : fragments.getFragments())
			if (fragment instanceof AboutSupportFragment)
				fragments.beginTransaction().remove(fragment).commitNow();
		try (AutoCloseable down = TestServer.apiDown()) {
			// The held send runs on this thread with the API unreachable, so it fails after the
			// user has left.
			sends.get(0).run();
		}
		// This test showed no dialog earlier, so a null latest dialog means the failure showed
		// none.
		assertNull(dialogMessage());
	}

	private void fillForm(AboutActivity about, String email) {
		((TextView) about.findViewById(R.id.tv_form_topic_text)).setText(app.getResources().getStringArray(R.array.topics)[0]);
		((TextView) about.findViewById(R.id.et_form_title)).setText("Broken light");
		((TextView) about.findViewById(R.id.et_form_message)).setText("The traffic light at the square is out.");
		((TextView) about.findViewById(R.id.et_form_email)).setText(email);
	}

	/**
	 * Starts the activity that the manifest names as the launcher, with the intent a device uses.
	 */
	private ActivityController<DashboardActivity> launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Confirms that the manifest names the dashboard as launcher, so the intent built here is
		// the one a device uses.
		assertEquals(DashboardActivity.class.getName(), launcher.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible, as a real launch
		// does.
		return Robolectric.buildActivity(DashboardActivity.class, launcher).setup();
	}

	/**
	 * The About screen, opened from the dashboard's info icon, with its pages laid out.
	 */
	private AboutActivity openAbout() throws Exception {
		DashboardActivity dashboard = launch().get();
		dashboard.findViewById(R.id.iv_dashboard_info).performClick();
		// Robolectric only records the intent the click started, so the About activity is built
		// from that intent here.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
		TestServer.idleUntil(() -> about.findViewById(R.id.tv_version) != null);
		return about;
	}

	/**
	 * Advances the main looper's clock and gives a fetch that it may start the time to deliver.
	 */
	private static void idleFor(int seconds) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		// The real-time pause lets a fetch that the clock jump started finish on its background
		// thread before idle() delivers its result.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogMessage() {
		// Running the looper first lets a dialog posted by a delivered result appear before the
		// latest one is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static String count(JsonObject reply, String tile, String key) {
		// getAsString returns a JSON number as written, for example 12 as "12", which is what the
		// tile shows.
		return reply.getAsJsonObject(tile).get(key).getAsString();
	}
}
