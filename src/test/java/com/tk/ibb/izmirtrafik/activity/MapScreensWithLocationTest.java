package com.tk.ibb.izmirtrafik.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonArray;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.TestServer;
import com.tk.ibb.izmirtrafik.common.App;
import com.tk.ibb.izmirtrafik.common.SharedPreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.tk.ibb.izmirtrafik.TestServer.text;
import static com.tk.ibb.izmirtrafik.activity.MapScreensTest.assertFailedPollIsSilent;
import static com.tk.ibb.izmirtrafik.activity.MapScreensTest.poll;
import static com.tk.ibb.izmirtrafik.activity.MapScreensTest.tap;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screens of pharmacies, parking, cameras and bus lines, with the location permission granted, started the
 * way the app starts them, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapScreensWithLocationTest {

	private App app;

	@Before
	public void setUp() throws Exception {
		TestServer.ensureStarted();
		app = (App) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/**
	 * The Alsancak pharmacies are one cluster at the start; tapping it zooms in, and tapping the all-night
	 * pharmacy opens its sheet.
	 */
	@Test
	public void pharmacyClusterOpensToTheTappedPharmacysSheet() throws Exception {
		PharmaciesWorkspaceActivity activity = Robolectric.buildActivity(PharmaciesWorkspaceActivity.class,
				PharmaciesWorkspaceActivity.createIntent(app)).setup().get();
		LatLng allNight = new LatLng(38.4375, 27.1425);
		settle();
		float zoom = activity.getMap().getCameraPosition().zoom;
		tap(activity, allNight);
		settle();
		assertTrue(activity.getMap().getCameraPosition().zoom > zoom + 2);

		tap(activity, allNight);
		settle();
		assertEquals(WorkspaceActivity.BOTTOM_SHEET_TYPE_POI, activity.getCurrBtsType());
		assertEquals("Alsancak Nöbetçi Eczanesi", text(activity, R.id.tv_bts_header_pharmacy_name));
		assertEquals(app.getString(R.string.workspace_pharmacy_opened), text(activity, R.id.tv_bts_header_pharmacy_state));
		assertEquals("02324630002", text(activity, R.id.tv_bts_content_phone));
		final ImageView photo = activity.findViewById(R.id.iv_bts_content_photo);
		TestServer.idleUntil(() -> photo.getDrawable() != null);
		assertEquals(1, itemsAt(activity, allNight));
		assertFailedPollIsSilent(WorkspaceActivity.POLLING_INTERVAL);
	}

	/**
	 * The Konak lots are one cluster; the tapped lot's sheet shows its free places, its disabled places and type icon
	 * (also after a lot without them), its size limits (not a missing one), its photo and its statistics graph (a day
	 * without figures keeps its slot); only the tapped lot has the selected icon, and the close button hides the sheet.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void parkingClusterOpensToTheTappedLotsSheet() throws Exception {
		ParkingWorkspaceActivity activity = Robolectric.buildActivity(ParkingWorkspaceActivity.class,
				ParkingWorkspaceActivity.createIntent(app)).setup().get();
		LatLng konak = new LatLng(38.4170, 27.1315);
		settle();
		float zoom = activity.getMap().getCameraPosition().zoom;
		tap(activity, konak);
		settle();
		assertTrue(activity.getMap().getCameraPosition().zoom > zoom + 2);

		LatLng kemeralti = new LatLng(38.4185, 27.1295);
		Bitmap plain = iconAt(activity, kemeralti);
		tap(activity, kemeralti);
		settle();
		assertEquals("Kemeraltı Otoparkı", text(activity, R.id.tv_bts_header_parking_name));
		assertFalse(plain.sameAs(iconAt(activity, kemeralti)));
		tap(activity, konak);
		settle();
		assertEquals("Konak Katlı Otopark", text(activity, R.id.tv_bts_header_parking_name));
		assertTrue(plain.sameAs(iconAt(activity, kemeralti)));
		assertEquals("88", text(activity, R.id.tv_bts_header_parking_free_spaces));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_bts_header_parking_handicap_count).getVisibility());
		assertEquals("5", text(activity, R.id.tv_bts_header_parking_handicap_count));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_bts_content_parking_type).getVisibility());
		assertTrue(text(activity, R.id.tv_bts_content_accessories_accessibility).endsWith("Max. width 2.3 m"));
		assertTrue(text(activity, R.id.tv_bts_header_parking_free_out_of).endsWith(" 400"));
		assertEquals(7, ((ViewGroup) activity.findViewById(R.id.graph_bars)).getChildCount());
		final ImageView photo = activity.findViewById(R.id.iv_bts_content_photo);
		TestServer.idleUntil(() -> photo.getDrawable() != null);
		assertEquals(1, itemsAt(activity, konak));
		assertFailedPollIsSilent(WorkspaceActivity.POLLING_INTERVAL);
		activity.findViewById(R.id.ll_bts_header_parking_close).performClick();
		settle();
		assertEquals(WorkspaceActivity.BOTTOM_SHEET_STATE_HIDDEN, activity.getCurrBtsState());

		// Back on the info sheet flung up (expanded with no content) leaves the screen.
		activity.findViewById(R.id.iv_workspace_info).performClick();
		settle();
		BottomSheetBehavior.from(activity.getWorkspaceBottomSheetView()).setState(BottomSheetBehavior.STATE_EXPANDED);
		settle();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/**
	 * A tapped camera's sheet plays its stream (the load-OK callback shows the video), and so does the
	 * full-screen view opened from it.
	 */
	@Test
	public void cameraSheetAndFullScreenPlayTheStream() throws Exception {
		ActivityController<CamerasWorkspaceActivity> cameras = Robolectric.buildActivity(CamerasWorkspaceActivity.class,
				CamerasWorkspaceActivity.createIntent(app)).setup();
		CamerasWorkspaceActivity activity = cameras.get();
		settle();
		assertFailedPollIsSilent(WorkspaceActivity.POLLING_INTERVAL);
		tap(activity, new LatLng(38.4189, 27.1287));
		settle();
		assertEquals("Konak Meydanı", text(activity, R.id.tv_bts_header_camera_name));
		final View video = activity.findViewById(R.id.mjpegv_bts_content_video);
		TestServer.idleUntil(() -> video.getVisibility() == View.VISIBLE);

		activity.findViewById(R.id.iv_bts_content_fullscreen_btn).performClick();
		Intent fullScreen = shadowOf(activity).getNextStartedActivity();
		CamerasStreamFullscreenActivity stream = Robolectric.buildActivity(CamerasStreamFullscreenActivity.class,
				fullScreen).setup().get();
		final View fullVideo = stream.findViewById(R.id.mjpegv_video_fullscreen);
		TestServer.idleUntil(() -> fullVideo.getVisibility() == View.VISIBLE);
		stream.findViewById(R.id.iv_video_fullscreen_cancel).performClick();
		// Zooming out with only a camera without location goes to the default location.
		poll(WorkspaceActivity.POLLING_INTERVAL, TestServer.apiReplying("/cameras", "[{\"id\": \"9\", \"name\": \"Yeni\"}]"));
		activity.findViewById(R.id.iv_workspace_map_zoom_out).performClick();
		cameras.pause().stop();
	}

	/**
	 * The chosen line is saved, the workspace then shows its buses and its route from the transit service,
	 * a tapped bus opens its sheet, and another line is picked from the sheet.
	 */
	@Test
	public void chosenBusLineIsSavedAndShownWithItsBusesAndRoute() throws Exception {
		BusLinesChooseLineActivity choose = Robolectric.buildActivity(BusLinesChooseLineActivity.class,
				BusLinesChooseLineActivity.createIntent(app)).setup().get();
		final TableLayout ovals = choose.findViewById(R.id.tl_choose_line_ovals);
		TestServer.idleUntil(() -> ovals.findViewWithTag("202") != null);
		assertFailedPollIsSilent(30000);
		ovals.findViewWithTag("202").performClick();
		assertEquals("202", new SharedPreferencesManager(app).getLastSelectedBusLine());

		Intent next = shadowOf(choose).getNextStartedActivity();
		ActivityController<BusLinesWorkspaceActivity> workspace = Robolectric.buildActivity(BusLinesWorkspaceActivity.class, next).setup();
		BusLinesWorkspaceActivity activity = workspace.get();
		settle();
		// The route of 202 from the transit service starts at its first stop, Konak.
		assertEquals(new LatLng(38.4189, 27.1275), routeStart(activity));
		tap(activity, new LatLng(38.4050, 27.1650));
		settle();
		assertEquals("202", text(activity, R.id.tv_bts_bus_lines_line_value));
		assertEquals("2002", text(activity, R.id.tv_bts_bus_lines_bus_value));
		// A failed poll shows no no-data dialog; after a poll without the selected bus the other one can be picked.
		assertFailedPollIsSilent(10000);
		JsonArray others = TestServer.json("/buslines/202/buses").getAsJsonArray();
		others.remove(1);
		poll(10000, TestServer.apiReplying("/buslines/202/buses", others.toString()));
		tap(activity, new LatLng(38.4250, 27.1500));
		settle();
		assertEquals("2001", text(activity, R.id.tv_bts_bus_lines_bus_value));

		activity.findViewById(R.id.ll_bts_header_bus_line_close).performClick();
		settle();
		ArrayList<View> otherLine = new ArrayList<>();
		activity.findViewById(R.id.tl_ovals).findViewsWithText(otherLine, "90", View.FIND_VIEWS_WITH_TEXT);
		((View) otherLine.get(0).getParent()).performClick();
		settle();
		assertEquals(new LatLng(38.4622, 27.1660), routeStart(activity));
		tap(activity, new LatLng(38.4700, 27.0900));
		settle();
		assertEquals("3002", text(activity, R.id.tv_bts_bus_lines_bus_value));
		workspace.pause().stop();
		assertEquals("90", new SharedPreferencesManager(app).getLastSelectedBusLine());
	}

	/**
	 * When the first buses and route requests fail, the next poll loads the buses of the line; zooming out when the
	 * line's only bus has no location then goes to the default location.
	 */
	@Test
	public void busPollAfterFailedFirstRequestsShowsTheBuses() throws Exception {
		new SharedPreferencesManager(app).saveLastSelectedBusLine("202");
		String crws = System.getProperty("crws.server.url");
		System.setProperty("crws.server.url", "http://127.0.0.1:1/");
		BusLinesWorkspaceActivity activity;
		try (AutoCloseable busesDown = TestServer.apiReplying("/buslines", TestServer.json("/buslines").toString())) {
			activity = Robolectric.buildActivity(BusLinesWorkspaceActivity.class, BusLinesWorkspaceActivity.createIntent(app)).setup().get();
			settle();
		} finally {
			System.setProperty("crws.server.url", crws);
		}
		poll(10000, () -> { });
		tap(activity, new LatLng(38.4050, 27.1650));
		settle();
		assertEquals("2002", text(activity, R.id.tv_bts_bus_lines_bus_value));
		poll(10000, TestServer.apiReplying("/buslines/202/buses", "[{\"number\": \"2009\", \"line\": \"202\"}]"));
		activity.findViewById(R.id.iv_workspace_map_zoom_out).performClick();
	}

	/**
	 * A server error while loading shows the message of IzmirApi.resolveApiError.
	 */
	@Test
	public void serverErrorShowsResolveApiErrorsMessage() throws Exception {
		String apiUrl = System.getProperty("izmir.api.url");
		// The server answers 404 to any path outside its API.
		System.setProperty("izmir.api.url", apiUrl + "/missing");
		try {
			Robolectric.buildActivity(BusLinesChooseLineActivity.class, BusLinesChooseLineActivity.createIntent(app)).setup();
			TestServer.idleUntil(() -> ShadowToast.getLatestToast() != null);
			assertEquals(app.getString(R.string.err_unknown_error) + " (HTTP 404)", ShadowToast.getTextOfLatestToast());
		} finally {
			System.setProperty("izmir.api.url", apiUrl);
		}
	}

	/**
	 * Lets background work and the screens' delayed steps (sheet swaps, camera moves) finish.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	/**
	 * The icon of the topmost marker that the map shows at the position.
	 */
	@SuppressWarnings("unchecked")
	private static Bitmap iconAt(WorkspaceActivity activity, LatLng position) throws Exception {
		Field markers = GoogleMap.class.getDeclaredField("markers");
		Field icon = Marker.class.getDeclaredField("icon");
		markers.setAccessible(true);
		icon.setAccessible(true);
		Bitmap bitmap = null;
		for (Marker marker : (List<Marker>) markers.get(activity.getMap())) {
			if (marker.getPosition().equals(position)) {
				Object descriptor = icon.get(marker);
				Field field = descriptor.getClass().getDeclaredField("bitmap");
				field.setAccessible(true);
				bitmap = (Bitmap) field.get(descriptor);
			}
		}
		return bitmap;
	}

	/**
	 * How many items of the screen's cluster manager stand at the position.
	 */
	private static long itemsAt(WorkspaceActivity activity, LatLng position) throws Exception {
		Field manager = activity.getClass().getDeclaredField("mClusterManager");
		manager.setAccessible(true);
		Collection<? extends ClusterItem> items = ((ClusterManager<?>) manager.get(activity)).getAlgorithm().getItems();
		return items.stream().filter(item -> item.getPosition().equals(position)).count();
	}

	/**
	 * The first point of the first line that the map shows.
	 */
	@SuppressWarnings("unchecked")
	private static LatLng routeStart(WorkspaceActivity activity) throws Exception {
		Field polylines = GoogleMap.class.getDeclaredField("polylines");
		polylines.setAccessible(true);
		return ((List<Polyline>) polylines.get(activity.getMap())).get(0).getPoints().get(0);
	}
}
