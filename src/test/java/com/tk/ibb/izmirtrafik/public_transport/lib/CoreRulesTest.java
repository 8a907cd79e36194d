/*
 * Checks two core mechanisms. An API parameter and a route stop, written to a Parcel, must read
 * back equal, including an explicit Joda zone, NaN coordinates and a missing departure time; the
 * stop must also keep its coordinates through createJSON. TaskFragment must deliver a finished
 * task's result to the hosting activity under its task id, while a task cancelled before it ran
 * delivers nothing. TaskHostActivity is a minimal host that hands out the fragment and records
 * every delivered result by id.
 */
package com.tk.ibb.izmirtrafik.public_transport.lib;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;

import com.google.common.collect.ImmutableList;
import com.tk.ibb.izmirtrafik.TestServer;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsAutocomplete.CrwsSearchGlobalListItemsParam;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsAutocomplete.CrwsSearchGlobalListItemsResult;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsBase;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsConnections.CrwsSearchConnectionsParam;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsPlaces.CrwsObjectName;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsTrains.CrwsTrainRouteInfo;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiBase;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskFragment;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskInterfaces;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the core rests on: Parcel round trips through ApiDataIO, and task delivery through TaskFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Before
	public void setUp() throws Exception {
		TestServer.ensureStarted();
	}

	@Test
	public void parcelRoundTripKeepsZoneAndAbsentValues() throws Exception {
		// The zone is set explicitly, and the second assert below checks that it survives the
		// round trip on its own, apart from equals.
		DateTime when = new DateTime(2026, 12, 17, 8, 30, DateTimeZone.forID("Asia/Tokyo"));
		// One place has coordinates and the other has NaN, so both forms go through the Parcel.
		CrwsSearchConnectionsParam param = new CrwsSearchConnectionsParam(new CrwsObjectName("Konak", false, 38.419, 27.128, true),
				new CrwsObjectName("Karşıyaka", true, Double.NaN, Double.NaN, false), when, true, -1, 5, ImmutableList.of(1, 5));
		CrwsSearchConnectionsParam back = roundTrip(param, CrwsSearchConnectionsParam.CREATOR);
		assertEquals(param, back);
		assertEquals(when.getZone(), back.getDateTime().getZone());

		// The JSON has an arrival time but no departure time, so the departure must read back as
		// null.
		CrwsTrainRouteInfo stop = new CrwsTrainRouteInfo(new JSONObject("{\"station\":{\"name\":\"Konak\"},\"arrTime\":\"8:30\",\"coorX\":[38.419],\"coorY\":[27.128]}"));
		CrwsTrainRouteInfo stopBack = roundTrip(stop, CrwsTrainRouteInfo.CREATOR);
		assertEquals(stop.getOptArrDateTime(), stopBack.getOptArrDateTime());
		assertNull(stopBack.getOptDepDateTime());
		// Written as JSON and read back, the stop keeps its path points.
		assertEquals(stop.getCoors(), new CrwsTrainRouteInfo(stop.createJSON()).getCoors());
	}

	private static <T> T roundTrip(ApiBase.IApiParcelable object, ApiBase.ApiCreator<T> creator) {
		Parcel parcel = Parcel.obtain();
		object.writeToParcel(parcel, 0);
		// Rewinding to position 0 makes the creator read from the start of the written data rather
		// than from its end.
		parcel.setDataPosition(0);
		return creator.createFromParcel(parcel);
	}

	@Test
	public void taskResultReachesListenerAndCancelledTaskDeliversNothing() throws Exception {
		final TaskHostActivity activity = Robolectric.buildActivity(TaskHostActivity.class).setup().get();
		// Both transit requests share one serial key: the cancelled one runs first, then the delivered one.
		activity.getTaskFragment().executeTask("cancelled", new CrwsSearchGlobalListItemsParam(CrwsBase.COMB_ID, 0, "Bornova", 5), null, false, null);
		activity.getTaskFragment().executeTask("delivered", new CrwsSearchGlobalListItemsParam(CrwsBase.COMB_ID, 0, "Konak", 5), null, false, null);
		// cancelTask must report true for the queued task it cancels.
		assertTrue(activity.getTaskFragment().cancelTask("cancelled", null));

		// Waits until the second task's result has been delivered to the activity.
		TestServer.idleUntil(() -> activity.results.containsKey("delivered"));
		CrwsSearchGlobalListItemsResult result = (CrwsSearchGlobalListItemsResult) activity.results.get("delivered");
		assertTrue(result.isValidResult());
		assertTrue(result.getItems().get(0).getName().contains("Konak"));
		// Checked only after the later task has delivered its result, by which time the cancelled
		// task, queued first on the same key, has had its turn.
		assertFalse(activity.results.containsKey("cancelled"));
	}

	public static class TaskHostActivity extends FragmentActivity implements TaskFragment.ITaskFragmentActivity, TaskInterfaces.ITaskResultListener {
		/**
		 * Results are stored by task id, so a second delivery under the same id would replace the
		 * first.
		 */
		final HashMap<String, TaskInterfaces.ITaskResult> results = new HashMap<String, TaskInterfaces.ITaskResult>();

		@Override
		public TaskFragment getTaskFragment() {
			return TaskFragment.getInstance(this);
		}

		@Override
		public void onTaskCompleted(String taskId, TaskInterfaces.ITaskResult result, Bundle extras) {
			// Records every callback, so the test can tell which tasks delivered a result and
			// which did not.
			results.put(taskId, result);
		}
	}
}
