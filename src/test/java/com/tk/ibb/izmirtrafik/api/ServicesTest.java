/*
 * Drives the app's request code directly on the test thread, since each execute or Retrofit call
 * returns its reply. A transit connection search is followed by a detail request that needs the
 * search's handle and the first connection's id. A detail request with a handle no search produced
 * must come back as a CrwsError carrying a message. The dashboard's closures count is checked
 * against the closures list fetched on its own, and IzmirApi.resolveApiError is checked on a
 * network failure and on an HTTP 500.
 */
package com.tk.ibb.izmirtrafik.api;

import android.content.Context;

import com.google.common.collect.ImmutableList;
import com.google.gson.JsonArray;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.TestServer;
import com.tk.ibb.izmirtrafik.common.GlobalContext;
import com.tk.ibb.izmirtrafik.model.Dashboard;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsBase;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsConnections.CrwsConnectionInfo;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsConnections.CrwsGetConnectionParam;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsConnections.CrwsGetConnectionResult;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsConnections.CrwsSearchConnectionsParam;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsConnections.CrwsSearchConnectionsResult;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsPlaces.CrwsObjectName;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskInterfaces;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app's own request code against the replacement server: the transit service and the traffic API.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	/**
	 * The lambda returns false from ITask's single abstract method; this one instance is passed to
	 * every execute call in the class.
	 */
	private static final TaskInterfaces.ITask TASK = () -> false;

	@Before
	public void setUp() throws Exception {
		// Runs before every test in this class, so each test can call the services without
		// starting anything itself.
		TestServer.ensureStarted();
	}

	@Test
	public void transitSearchThenConnectionDetail() {
		// Both places are given by name only, with NaN coordinates, and the time is 10:00 today in
		// the default zone; the other arguments are passed as they stand.
		CrwsSearchConnectionsParam search = new CrwsSearchConnectionsParam(new CrwsObjectName("Konak", false, Double.NaN, Double.NaN, true),
				new CrwsObjectName("Bornova", false, Double.NaN, Double.NaN, true), DateTime.now().withTime(10, 0, 0, 0), true, -1, -1,
				ImmutableList.<Integer>of());
		// execute returns the general result type, so it is cast to the search result before its
		// connections can be read.
		CrwsSearchConnectionsResult found = (CrwsSearchConnectionsResult) search.execute(GlobalContext.get(), TASK);
		assertTrue(found.isValidResult());
		// get(0) assumes the search found at least one connection; an empty list fails here with
		// IndexOutOfBoundsException rather than with an assertion.
		CrwsConnectionInfo first = found.getInfo().getConnInfo().getConnections().get(0);

		// The detail request takes the search's handle together with the connection id, so it can
		// only be made after the search has returned.
		CrwsGetConnectionResult detail = (CrwsGetConnectionResult) new CrwsGetConnectionParam(found.getInfo().getHandle(), first.getId(), false, true)
				.execute(GlobalContext.get(), TASK);
		assertTrue(detail.isValidResult());
		// Matching departure times show that the detail reply describes the same connection the
		// search listed.
		assertEquals(first.getDepDateTime(), detail.getInfo().getDepDateTime());
		assertEquals("Konak", detail.getInfo().getDepStop().getStation().getName());
		assertEquals("Bornova", detail.getInfo().getArrStop().getStation().getName());
	}

	@Test
	public void transitErrorReplyBecomesCrwsError() {
		// Handle 987654 did not come from any search, so the reply is expected to be an error
		// rather than a connection.
		CrwsGetConnectionResult result = (CrwsGetConnectionResult) new CrwsGetConnectionParam(987654, 1, false, false)
				.execute(GlobalContext.get(), TASK);
		assertFalse(result.isValidResult());
		// Checking isCrwsError first means the cast on the next line cannot throw a
		// ClassCastException that would hide the real failure.
		assertTrue(CrwsBase.CrwsError.isCrwsError(result.getError()));
		assertFalse(((CrwsBase.CrwsError) result.getError()).getMsg().isEmpty());
	}

	@Test
	public void dashboardCountsMatchTheListsTheyCount() {
		// The dashboard and the closures come from two separate calls, each with its own adapter
		// made from getRestAdapter(null).
		Dashboard dashboard = new Dashboard(IzmirApi.getRestAdapter(null).create(IzmirApi.GetDashboard.class).getDashboard());
		JsonArray closures = IzmirApi.getRestAdapter(null).create(IzmirApi.GetClosures.class).getClosures();
		// Without this guard the equality below would pass trivially when the list is empty and
		// the count is zero.
		assertTrue(closures.size() > 0);
		assertEquals(closures.size(), dashboard.getClosuresObject().getCount());
	}

	@Test
	public void apiErrorsBecomeMessages() {
		Context context = RuntimeEnvironment.getApplication();
		// A network error wrapping an IOException must resolve to the app's no-internet message.
		RetrofitError offline = RetrofitError.networkError("http://127.0.0.1/v1/dashboard", new IOException("refused"));
		assertEquals(context.getString(R.string.err_no_internet_connection), IzmirApi.resolveApiError(context, offline));
		// An HTTP 500 with no body and no converter; the resolved message only has to contain the
		// status code.
		RetrofitError serverError = RetrofitError.httpError("http://127.0.0.1/v1/dashboard",
				new Response("http://127.0.0.1/v1/dashboard", 500, "Server Error", Collections.<Header>emptyList(), null), null, null);
		assertTrue(IzmirApi.resolveApiError(context, serverError).contains("500"));
	}
}
