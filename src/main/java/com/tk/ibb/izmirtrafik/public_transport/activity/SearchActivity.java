/*
 * Collects a journey request (origin, destination, time, departure or arrival, vehicle types,
 * direct-only and minimum interchange time) and starts either a public transport connection search
 * or a walking or driving route lookup. Form values are restored from SharedPreferencesManager in
 * onCreate and saved back as the user changes them, while origin and destination are saved only
 * after a search returns a result or when the form is cleared. The connection search runs through
 * a TaskFragment and comes back in onTaskCompleted, where failure flags can reopen StopsActivity
 * and return through onActivityResult and handleFjPlacesInaccurateNextStep into another search.
 * Walking and driving searches run in RouteByGoogleTask through GoogleApi. Between onResume and
 * onPause, a Handler-driven runnable refreshes the last known location every five seconds, and
 * several steps treat a lat or lng of zero as no fix yet.
 */
package com.tk.ibb.izmirtrafik.public_transport.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.WorkspaceActivity;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivity;
import com.tk.ibb.izmirtrafik.api.GoogleApi;
import com.tk.ibb.izmirtrafik.api.IzmirApi;
import com.tk.ibb.izmirtrafik.common.GlobalContext;
import com.tk.ibb.izmirtrafik.common.SharedPreferencesManager;
import com.tk.ibb.izmirtrafik.model.Route;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsConnections;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsEnums;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsPlaces;
import com.tk.ibb.izmirtrafik.public_transport.lib.dialog.ProgressDialog;
import com.tk.ibb.izmirtrafik.public_transport.lib.location.GetLocationFragment;
import com.tk.ibb.izmirtrafik.public_transport.lib.location.LocPointEx;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskFragment;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskInterfaces;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.ActivityUtils;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.EqualsUtils;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.ViewUtils;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;
import com.tk.ibb.izmirtrafik.utils.TimeAndDistanceUtils;
import com.tk.ibb.izmirtrafik.view.public_transport.BottomSheetSearchTime;
import com.tk.ibb.izmirtrafik.view.public_transport.BottomSheetVehicles;

import java.util.HashSet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

import timber.log.Timber;

public class SearchActivity extends WorkspaceActivity implements TaskInterfaces.ITaskResultListener, TaskFragment.ITaskFragmentActivity, ProgressDialog.OnProgressDialogCancel {


	/**
	 * Tag of the progress dialog; onProgressDialogCancel compares against it before cancelling the
	 * running searches.
	 */
	private static final String DIALOG_PROGRESS = "dialogProgress";

	private Context mContext;

	private BaseActivity mActivity;

	/**
	 * Its Android context is used to build the StopsActivity and StopsMapActivity intents and to
	 * show the correction toasts.
	 */
	private GlobalContext gct;

	/**
	 * Created at the end of onCreate and used for both the location refresh loop and the delayed
	 * bottom sheet swaps, so neither may be posted earlier.
	 */
	private Handler mHandler;

	private RelativeLayout rlActivityTransport;
	private ImageView ivByPublictransport;
	private ImageView ivByVehicle;
	private ImageView ivByFoot;
	private Button btnFrom;
	private Button btnTo;
	private ImageView ivMapFrom;
	private ImageView ivMapTo;
	private ImageView btnSwitchDir;
	private LinearLayout llMoreParams;
	private Button btnSearchTime;
	private ImageView btnClearSearchTime;
	private LinearLayout llVehicles;
	private ImageView ivBus;
	private ImageView ivTram;
	private ImageView ivMetro;
	private ImageView ivShip;
	private ImageView ivTrain;
	private ImageView btnClearVehicles;

	private RelativeLayout rlOnlyDirextConn;
	private SwitchCompat scOnlyDirextConn;
	private RelativeLayout rlMtft;
	private TextView tvMtftValue;

	private Button btnSearch;

	private LinearLayout btsWorkspaceHeaderLayout;

	private BottomSheetSearchTime btsSearchTime;
	private BottomSheetVehicles btsVehicles;


	/**
	 * Swap animation in progress, kept so a second tap can end it before starting another; null
	 * when idle.
	 */
	private Animator switchDirAnim;


	/**
	 * Current origin and destination. Their names are sent to both kinds of search, and setFrom
	 * and setTo derive the button labels from them.
	 */
	private CrwsPlaces.CrwsObjectName from = CrwsPlaces.CrwsObjectName.DEFAULT;
	private CrwsPlaces.CrwsObjectName to = CrwsPlaces.CrwsObjectName.DEFAULT;


	/**
	 * Vehicle type ids stored in the vehicles set and passed on as the transport type list of the
	 * connection search.
	 */
	public static final int BUS = 2;
	public static final int TRAIN = 1;
	public static final int TRAM = 3;
	public static final int METRO = 5;
	public static final int SHIP = 6;


	/**
	 * Time part of the request; when dateTime equals the MIN_VALUE_DATE_TIME_UTC sentinel, the
	 * search time is shown as "now".
	 */
	private boolean isDeparture = true;
	private DateTime dateTime = TimeAndDistanceUtils.MIN_VALUE_DATE_TIME_UTC;

	/**
	 * Selected vehicle ids; an empty set means no restriction and shows every vehicle icon.
	 */
	private HashSet<Integer> vehicles = new HashSet<Integer>();

	/**
	 * Minimum interchange time in minutes, -1 for the standard choice; mtftHasShortText records
	 * whether the label currently shows the short standard text.
	 */
	private int minInterchangeTime = -1;
	private boolean mtftHasShortText = false;

	private TaskFragment taskFragment;

	private ProgressDialog progressDialog;

	/**
	 * Walking or driving lookup, kept so that cancelling the progress dialog can stop it.
	 */
	private AsyncTask<Void, Void, Route> routeTask;

	private SharedPreferencesManager mPrefsManager;

	/**
	 * Ordered steps of the place correction chain; handleFjPlacesInaccurateNextStep compares them
	 * with < and >=, so their order matters more than their values.
	 */
	private static final int PLACE_SET_NONE = 0;
	private static final int PLACE_SET_FROM = 1;
	private static final int PLACE_SET_TO = 3;

	/**
	 * Request codes that onActivityResult uses to tell results from StopsActivity and
	 * StopsMapActivity apart.
	 */
	public static final int RQC_STOPS_ACTIVITY = 1000;
	public static final int RQC_STOPS_MAP_ACTIVITY = 1001;

	private static final String TASK_FIND_JOURNEYS = "TASK_FIND_JOURNEYS";

	/**
	 * Search modes, saved in preferences; only public transport shows the extra parameters and
	 * uses the connection search.
	 */
	private static final int SEARCH_BY_PUBLICTRANSPORT = 0;
	private static final int SEARCH_BY_VEHICLE = 1;
	private static final int SEARCH_BY_FOOT = 2;

	private int searchBy;

	/**
	 * Refresh period of mStatusChecker in milliseconds. lat and lng hold the last known fix or a
	 * picked origin; zero in either means none yet.
	 */
	private int mInterval = 5000; // 5 seconds
	private double lat = 0, lng = 0;

	/**
	 * Plain intent with no extras; the form state comes from preferences in onCreate.
	 */
	public static Intent createIntent(Context context) {

		return new Intent(context, SearchActivity.class);
	}


	/**
	 * Reads the last known location, stores its coordinates and rewrites any origin or destination
	 * label that starts with the "my location" text. With a valid fix, accuracy is appended, e.g.
	 * 8.6 gives "(±8 m)" because the int cast truncates.
	 */
	Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() {
			try {

				LocPointEx locPointEx = GetLocationFragment.getLastKnownLocPointEx(SearchActivity.this);

				if (locPointEx.isValid()) {

					int accuray = (int) locPointEx.getAccuracy();
					String myLocationString = getResources().getString(R.string.my_location) + " (±" + accuray + " m)";

					lat = locPointEx.getLocPoint().getLatitude();
					lng = locPointEx.getLocPoint().getLongitude();

					// The replacement name is the label text itself, not a coordinate name;
					// setFrom shows it as is, and findJourneysIfCan or the map buttons turn it
					// into coordinates once lat and lng are set.
					if (getFrom().startsWith(getResources().getString(R.string.my_location))) {

						setFrom(new CrwsPlaces.CrwsObjectName(myLocationString, false, 0, 0, true));
					}

					if (getTo().startsWith(getResources().getString(R.string.my_location))) {

						setTo(new CrwsPlaces.CrwsObjectName(myLocationString, false, 0, 0, true));
					}

				} else {

					// Without a valid fix, the labels lose their accuracy suffix, but lat and lng
					// keep their previous values.
					String myLocationString = getResources().getString(R.string.my_location);

					if (getFrom().startsWith(getResources().getString(R.string.my_location))) {

						setFrom(new CrwsPlaces.CrwsObjectName(myLocationString, false, 0, 0, true));
					}

					if (getTo().startsWith(getResources().getString(R.string.my_location))) {

						setTo(new CrwsPlaces.CrwsObjectName(myLocationString, false, 0, 0, true));
					}
				}

			} finally {

				// Reposting in finally keeps the loop going even if a step throws; only
				// stopRepeatingTask ends it.
				mHandler.postDelayed(mStatusChecker, mInterval);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_public_transport);

		// The three toolbar callbacks do nothing on this screen.
		showWorkspaceToolbar(R.drawable.ic_back_icon_black, false, R.drawable.ic_workspace_tile_searchconnections, getString(R.string.title_public_transport), R.color.colorAppWhite, -1, false, -1, false, -1, false, new IWorkspaceToolbarClickListener() {

			@Override
			public void onMapZoomOutClick() {
			}

			@Override
			public void onMapMyLocBtnClick() {
			}

			@Override
			public void onInfoBtnClick() {
			}
		});

		hideBottomSheet();

		mContext = this;
		mActivity = this;
		gct = GlobalContext.get();
		taskFragment = getTaskFragment();
		// The preferences manager must be set before setSearchByLayout and the other restore calls
		// below read from it.
		mPrefsManager = SharedPreferencesManager.getInstance(mContext);

		rlActivityTransport = (RelativeLayout) findViewById(R.id.activity_public_transport);
		ivByPublictransport = (ImageView) findViewById(R.id.iv_by_publictransport);
		ivByVehicle = (ImageView) findViewById(R.id.iv_by_vehicle);
		ivByFoot = (ImageView) findViewById(R.id.iv_by_foot);
		btnFrom = (Button) findViewById(R.id.btn_from);
		btnTo = (Button) findViewById(R.id.btn_to);
		ivMapFrom = (ImageView) findViewById(R.id.iv_map_from);
		ivMapTo = (ImageView) findViewById(R.id.iv_map_to);
		btnSwitchDir = (ImageView) findViewById(R.id.iv_switch_direction);
		llMoreParams = (LinearLayout) findViewById(R.id.ll_more_params);
		btnSearchTime = (Button) findViewById(R.id.btn_search_time);
		btnClearSearchTime = (ImageView) findViewById(R.id.iv_clear_search_time);
		llVehicles = (LinearLayout) findViewById(R.id.ll_vehicles);
		ivBus = (ImageView) findViewById(R.id.iv_bus);
		ivTram = (ImageView) findViewById(R.id.iv_tram);
		ivMetro = (ImageView) findViewById(R.id.iv_metro);
		ivShip = (ImageView) findViewById(R.id.iv_ship);
		ivTrain = (ImageView) findViewById(R.id.iv_train);
		btnClearVehicles = (ImageView) findViewById(R.id.iv_clear_vehicles);
		rlOnlyDirextConn = (RelativeLayout) findViewById(R.id.rl_only_direct_conn);
		rlMtft = (RelativeLayout) findViewById(R.id.rl_mtft);
		tvMtftValue = (TextView) findViewById(R.id.tv_mtft_value);
		scOnlyDirextConn = (SwitchCompat) findViewById(R.id.sc_only_direct_conn);
		btnSearch = (Button) findViewById(R.id.btn_search);

		// Restores the saved search mode before any listener is attached.
		setSearchByLayout(mPrefsManager.getSearchBy());

		// Content is laid out behind the status bar, so once the toolbar has a height the top
		// padding is set to toolbar height plus status bar height, keeping the form below both;
		// this runs for the first layout pass only.
		ViewUtils.addOnGlobalLayoutCalledOnce(getWorkspaceToolbarView(), new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				rlActivityTransport.setPadding(rlActivityTransport.getPaddingStart(), getWorkspaceToolbarView().getHeight() + getStatusBarHeight(), rlActivityTransport.getPaddingEnd(), rlActivityTransport.getPaddingBottom());
			}
		});

		ivByPublictransport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Tapping the active mode does nothing. Switching modes saves the new mode and
				// clears origin and destination, both on screen and in preferences.
				if (searchBy != SEARCH_BY_PUBLICTRANSPORT) {

					setSearchByLayout(SEARCH_BY_PUBLICTRANSPORT);
					mPrefsManager.saveSearchBy(SEARCH_BY_PUBLICTRANSPORT);

					clearForm();
				}
			}
		});

		ivByVehicle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (searchBy != SEARCH_BY_VEHICLE) {

					setSearchByLayout(SEARCH_BY_VEHICLE);
					mPrefsManager.saveSearchBy(SEARCH_BY_VEHICLE);

					clearForm();
				}
			}
		});

		ivByFoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (searchBy != SEARCH_BY_FOOT) {

					setSearchByLayout(SEARCH_BY_FOOT);
					mPrefsManager.saveSearchBy(SEARCH_BY_FOOT);

					clearForm();
				}
			}
		});

		// Restores the saved places; setFrom and setTo ignore null, so the defaults stay in that
		// case.
		setFrom(mPrefsManager.getFrom());
		setTo(mPrefsManager.getTo());

		btnFrom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Opens the stop search with no preset text and zero flags, the plain start of
				// picking a place.
				startAcActivity(true, "", 0);
			}
		});

		btnTo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				startAcActivity(false, "", 0);
			}
		});

		ivMapFrom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Before the map opens, a "my location" origin is renamed to locTag plus
				// coordinates rounded to six decimals, e.g. lat 38.4237429 gives round(38423742.9)
				// = 38423743, divided back to 38.423743. This changes the from object itself.
				if (lat != 0 && lng != 0 && from.getName().startsWith(getResources().getString(R.string.my_location))) {

					from.setName(CrwsEnums.locTag + " " + ((Math.round(lat * 1000000.0) / 1000000.0)) + " " + ((Math.round(lng * 1000000.0) / 1000000.0)));
				}

				startStopsMapActivity(true, getString(R.string.transport_from), from.getName());
			}
		});

		ivMapTo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Same coordinate naming for the destination before its map opens.
				if (lat != 0 && lng != 0 && to.getName().startsWith(getResources().getString(R.string.my_location))) {

					to.setName(CrwsEnums.locTag + " " + ((Math.round(lat * 1000000.0) / 1000000.0)) + " " + ((Math.round(lng * 1000000.0) / 1000000.0)));
				}

				startStopsMapActivity(false, getString(R.string.transport_to), to.getName());
			}
		});

		btnSwitchDir.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				switchDir();
			}
		});

		btnSearchTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each sheet is inflated on first use and reused afterwards.
				if (btsSearchTime == null) {

					btsSearchTime = (BottomSheetSearchTime) getInflater().inflate(R.layout.layout_bts_searchtime, null);
				}

				// The "now" sentinel is replaced by the current time so the picker opens on a real
				// date; the sheet's changes go through setupDateTime, which displays and saves
				// them.
				btsSearchTime.setupData((TimeAndDistanceUtils.MIN_VALUE_DATE_TIME_UTC.equals(dateTime)) ? new DateTime() : dateTime, isDeparture, new BottomSheetSearchTime.IBottomSheetCallbacks() {

					@Override
					public void onDateTimeChanged(boolean isDeparture, DateTime dateTime) {

						setupDateTime(isDeparture, dateTime);
					}

					@Override
					public void onBtsClose() {

						hideBottomSheet();
					}
				});

				setBtsTypeSearchTime();
			}
		});

		// Restores the saved departure flag and time, built in UTC like the sentinel, so that
		// setupDateTime can recognise the "now" case.
		setupDateTime(mPrefsManager.getIsDeparture(), new DateTime(mPrefsManager.getSearchTimeInMillis(), DateTimeZone.UTC));

		btnClearSearchTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				hideBottomSheet();

				// Resets to departure at "now". The sheet, created here if needed, is also set
				// back to departure so it matches the next time it opens.
				setupDateTime(true, TimeAndDistanceUtils.MIN_VALUE_DATE_TIME_UTC);

				if (btsSearchTime == null) {

					btsSearchTime = (BottomSheetSearchTime) getInflater().inflate(R.layout.layout_bts_searchtime, null);
				}

				btsSearchTime.setDeparture();
			}
		});

		// Restores the saved vehicle selection and sets the icons to match.
		setVehicles(mPrefsManager.getTransportVehicles());

		llVehicles.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (btsVehicles == null) {

					btsVehicles = (BottomSheetVehicles) getInflater().inflate(R.layout.layout_bts_vehicles, null);
				}

				// The sheet is filled from the saved set. Its changes update the icons at once
				// through setVehicles and are saved by bottomSheetStateCallbacks when the sheet
				// hides.
				btsVehicles.setupData(mPrefsManager.getTransportVehicles(), new BottomSheetVehicles.IBottomSheetCallbacks() {

					@Override
					public void onCheckBoxesChanged(HashSet<Integer> vehicles) {

						setVehicles(vehicles);
					}

					@Override
					public void onBtsClose() {

						hideBottomSheet();
					}
				});

				setBtsTypeVehicles();
			}
		});

		btnClearVehicles.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				hideBottomSheet();

				// Clearing means an empty set, which setVehicles shows as all vehicles; this path
				// saves it at once.
				HashSet<Integer> set = new HashSet<Integer>();

				setVehicles(set);
				mPrefsManager.saveTransportVehicles(SearchActivity.this.vehicles);
			}
		});

		// The switch is restored before its listener is attached, so restoring does not write the
		// value back.
		scOnlyDirextConn.setChecked(mPrefsManager.getOnlyDirectConn());

		rlOnlyDirextConn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Tapping anywhere on the row toggles the switch, and its checked listener then
				// saves the new value.
				scOnlyDirextConn.performClick();
			}
		});

		scOnlyDirextConn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				mPrefsManager.saveOnlyDirectConn(isChecked);
			}
		});

		rlMtft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showPopupMinInterchangeTime();
			}
		});

		// Shows the saved minimum interchange time with the full label.
		setMinInterchangeTime(mPrefsManager.getMtft(), false);

		// When the full standard label wraps onto more than one line, it is swapped for the short
		// text. The flag check stops this from repeating once the short text is shown.
		ViewUtils.addOnLineCountChangedListener(tvMtftValue, new ViewUtils.OnLineCountChangedListener() {

			@Override
			public void onLineCountChanged(TextView textView, int lineCount) {

				if (lineCount > 1 && !mtftHasShortText) {

					setMinInterchangeTime(minInterchangeTime, true);
				}
			}
		});

		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				findJourneysIfCan();
			}
		});

		// After the activity is recreated, a progress dialog may still be showing, so it is found
		// by tag and can be dismissed when the result arrives.
		progressDialog = (ProgressDialog) getSupportFragmentManager().findFragmentByTag(ProgressDialog.DEFAULT_FRAGMENT_TAG);

		mHandler = new Handler();

		// Lay the content out behind a transparent status bar
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		// The transparent status bar colour needs API 21; older versions keep the default colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only an origin result with nonzero coordinates updates lat and lng. The returned flags
		// then drive the next correction step, which may open the destination picker or run the
		// search again.
		if (requestCode == RQC_STOPS_ACTIVITY) {

			if (resultCode == RESULT_OK && data != null) {

				StopsActivity.AcActivityResult res = (StopsActivity.AcActivityResult) ActivityUtils.getResultParcelable(data);

				if (res != null) {

					if (res.isFrom) {

						if (res.lat != 0 && res.lng != 0) {

							lat = res.lat;
							lng = res.lng;
						}

						setFrom(res.name);

						handleFjPlacesInaccurateNextStep(PLACE_SET_FROM, res.searchConnResFlags);
					} else {

						setTo(res.name);

						handleFjPlacesInaccurateNextStep(PLACE_SET_TO, res.searchConnResFlags);
					}
				}
			}

		} else if (requestCode == RQC_STOPS_MAP_ACTIVITY) {

			if (resultCode == RESULT_OK && data != null) {

				// Places picked on the map update lat and lng in the same way for the origin, but
				// do not continue the correction chain.
				StopsMapActivity.StopsMapActivityResult res = (StopsMapActivity.StopsMapActivityResult) ActivityUtils.getResultParcelable(data);

				if (res != null) {

					if (res.param.isFrom) {

						if (res.name.getLatitude() != 0 && res.name.getLongitude() != 0) {

							lat = res.name.getLatitude();
							lng = res.name.getLongitude();
						}

						setFrom(res.name);
					} else {

						setTo(res.name);
					}
				}
			}
		}
	}

	/**
	 * Stores the mode and dims the other two mode icons to half opacity; the extra parameters
	 * block shows only for public transport.
	 */
	private void setSearchByLayout(int searchBy) {

		this.searchBy = searchBy;

		llMoreParams.setVisibility((searchBy == SEARCH_BY_PUBLICTRANSPORT) ? View.VISIBLE : View.GONE);

		ivByPublictransport.setAlpha((searchBy == SEARCH_BY_PUBLICTRANSPORT) ? 1.0f : 0.5f);
		ivByVehicle.setAlpha((searchBy == SEARCH_BY_VEHICLE) ? 1.0f : 0.5f);
		ivByFoot.setAlpha((searchBy == SEARCH_BY_FOOT) ? 1.0f : 0.5f);
	}

	@Override
	protected void onResume() {

		super.onResume();

		startRepeatingTask();
	}

	@Override
	protected void onPause() {

		super.onPause();

		stopRepeatingTask();
	}

	/**
	 * Resets both places on screen and in preferences; time, vehicles and the other options are
	 * kept.
	 */
	public void clearForm() {

		setFrom(CrwsPlaces.CrwsObjectName.DEFAULT);
		setTo(CrwsPlaces.CrwsObjectName.DEFAULT);

		mPrefsManager.saveFrom(CrwsPlaces.CrwsObjectName.DEFAULT);
		mPrefsManager.saveTo(CrwsPlaces.CrwsObjectName.DEFAULT);
	}


	/**
	 * Runs the first refresh at once, and that run schedules the next one. onResume calls this,
	 * and onPause removes the pending run through stopRepeatingTask.
	 */
	void startRepeatingTask() {

		mStatusChecker.run();
	}

	void stopRepeatingTask() {

		mHandler.removeCallbacks(mStatusChecker);
	}

	/**
	 * Hides the current sheet first and shows the search-time sheet 200 ms later.
	 * setBtsTypeVehicles does the same with the vehicles sheet.
	 */
	private void setBtsTypeSearchTime() {

		hideBottomSheet();

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				setBottomSheet(btsSearchTime, null, BOTTOM_SHEET_TYPE_SEARCH_TIME, null);

				showBottomSheet();
			}
		}, BTS_HIDING_DELAY);

	}

	/**
	 * Unlike the search time sheet, this one is registered with bottomSheetStateCallbacks, so its
	 * choices are saved when it hides.
	 */
	private void setBtsTypeVehicles() {

		hideBottomSheet();

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				setBottomSheet(btsVehicles, null, BOTTOM_SHEET_TYPE_VEHICLES, bottomSheetStateCallbacks);

				showBottomSheet();
			}
		}, BTS_HIDING_DELAY);

	}

	/**
	 * Vehicle choices from the sheet are saved only when it reports the hidden state. The clear button
	 * saves at once instead.
	 */
	private IWorkspaceBottomSheetChangeListener bottomSheetStateCallbacks = new IWorkspaceBottomSheetChangeListener() {

		@SuppressWarnings("synthetic-access")
		@Override
		public void onBottomSheetStateChange(int btsType, int btsState) {

			if (btsState == BOTTOM_SHEET_STATE_HIDDEN) {

				mPrefsManager.saveTransportVehicles(vehicles);
			}
		}
	};

	private void switchDir() {

		// Ending a running animation calls its end listener, so the pending swap finishes before a
		// new one starts.
		if (switchDirAnim != null) {

			switchDirAnim.end();
			switchDirAnim = null;
		}


		// Vertical distance between the two buttons; each moves by it towards the other's place
		// over 200 ms, e.g. from at y 100 and to at y 180 gives delta 80, so from moves down 80
		// and to moves up 80.
		float delta = btnTo.getY() - btnFrom.getY();

		AnimatorSet animSet = new AnimatorSet();

		animSet.playTogether(ObjectAnimator.ofFloat(btnFrom, View.TRANSLATION_Y, delta), ObjectAnimator.ofFloat(btnTo, View.TRANSLATION_Y, -delta));

		animSet.setDuration(200);

		animSet.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {

				super.onAnimationEnd(animation);

				// At the end, the buttons snap back and the places are swapped instead, so the
				// labels seem to have traded places. The local copy holds the old origin because
				// setFrom overwrites the field.
				btnFrom.setTranslationY(0);
				btnTo.setTranslationY(0);

				CrwsPlaces.CrwsObjectName from = SearchActivity.this.from;

				setFrom(SearchActivity.this.to);
				setTo(from);

				switchDirAnim = null;
			}
		});

		switchDirAnim = animSet;
		switchDirAnim.start();
	}

	/**
	 * A name that starts with CrwsEnums.locTag is shown as the "my location" text plus accuracy
	 * from the last known fix, e.g. 12.7 gives "(±12 m)"; with no valid fix the suffix is left
	 * out. Other names are shown as they are, and null leaves the previous place in place.
	 */
	@SuppressWarnings("deprecation")
	private void setFrom(CrwsPlaces.CrwsObjectName name) {

		if (name != null) {

			from = name;

			LocPointEx locPointEx = GetLocationFragment.getLastKnownLocPointEx(this);
			float accuray = -1;
			if (locPointEx.isValid()) accuray = locPointEx.getAccuracy();

			btnFrom.setText(name.getName().startsWith(CrwsEnums.locTag) ? getResources().getString(R.string.my_location) + ((accuray != -1) ? (" (±" + (int) accuray + " m)") : "") : name.getName());

		}
	}

	/**
	 * Same labelling as setFrom, for the destination button.
	 */
	@SuppressWarnings("deprecation")
	private void setTo(CrwsPlaces.CrwsObjectName name) {

		if (name != null) {

			to = name;

			LocPointEx locPointEx = GetLocationFragment.getLastKnownLocPointEx(this);
			float accuray = -1;
			if (locPointEx.isValid()) accuray = locPointEx.getAccuracy();

			btnTo.setText(name.getName().startsWith(CrwsEnums.locTag) ? getResources().getString(R.string.my_location) + ((accuray != -1) ? (" (±" + (int) accuray + " m)") : "") : name.getName());
		}
	}

	/**
	 * Returns the shown label rather than the place name, or an empty string before the button is
	 * bound; mStatusChecker matches the "my location" prefix against this text.
	 */
	public String getFrom() {
		return (btnFrom != null) ? btnFrom.getText().toString() : "";
	}

	public String getTo() {
		return (btnTo != null) ? btnTo.getText().toString() : "";
	}

	/**
	 * The given set is stored as is. An empty set means all vehicles: every icon shows and the
	 * clear button hides. Otherwise only the chosen icons show, e.g. {BUS, TRAM} shows bus and
	 * tram.
	 */
	public void setVehicles(HashSet<Integer> vehicles) {

		this.vehicles = vehicles;

		boolean checkAll = (vehicles.size() == 0);

		ivBus.setVisibility((checkAll || vehicles.contains(BUS)) ? View.VISIBLE : View.GONE);
		ivTram.setVisibility((checkAll || vehicles.contains(TRAM)) ? View.VISIBLE : View.GONE);
		ivMetro.setVisibility((checkAll || vehicles.contains(METRO)) ? View.VISIBLE : View.GONE);
		ivShip.setVisibility((checkAll || vehicles.contains(SHIP)) ? View.VISIBLE : View.GONE);
		ivTrain.setVisibility((checkAll || vehicles.contains(TRAIN)) ? View.VISIBLE : View.GONE);
		btnClearVehicles.setVisibility(checkAll ? View.GONE : View.VISIBLE);
	}

	/**
	 * Opens the map picker; the last argument tells it whether the current mode is public
	 * transport.
	 */
	private void startStopsMapActivity(boolean isFrom, String headerName, String fragmentName) {

		StopsMapActivity.StopsMapActivityParam param = new StopsMapActivity.StopsMapActivityParam(isFrom, false, headerName, fragmentName, true, (searchBy == SEARCH_BY_PUBLICTRANSPORT));

		Intent intent = StopsMapActivity.createIntent(gct.getAndroidContext(), param);

		startActivityForResult(intent, RQC_STOPS_MAP_ACTIVITY);
	}

	@SuppressWarnings("deprecation")
	private void showPopupMinInterchangeTime() {

		// Each minute item uses its minute count as its id, from 0 to 60, so the standard item
		// uses 1000, which is outside that range and cannot clash with them.
		PopupMenu popup = new PopupMenu(rlMtft.getContext(), tvMtftValue);
		Menu menu = popup.getMenu();

		menu.add(Menu.NONE, 1000, 0, getResources().getString(R.string.transport_mtft_standard));

		Resources res = getResources();

		for (final int min : new int[]{0, 1, 2, 3, 4, 5, 10, 20, 30, 60}) {

			menu.add(Menu.NONE, min, 0, res.getQuantityString(R.plurals.minute_short, min, min));
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {

				// The standard item maps back to -1; any other item sets its minute count, e.g.
				// the 10 minute item sets 10.
				setMinInterchangeTime((menuItem.getItemId() == 1000) ? -1 : menuItem.getItemId(), false);

				return true;
			}
		});

		popup.show();
	}

	/**
	 * Updates only when the time or the text form changes, and saves only a changed time, so
	 * switching to the short text after a wrap writes nothing. Negative values show the standard
	 * label, in short form when asked; minute values use the plural resource either way.
	 */
	private void setMinInterchangeTime(int minInterchangeTime, boolean shortText) {

		boolean diffTime = (this.minInterchangeTime != minInterchangeTime);

		if (diffTime || mtftHasShortText != shortText) {

			this.minInterchangeTime = minInterchangeTime;
			this.mtftHasShortText = shortText;

			tvMtftValue.setText((minInterchangeTime < 0) ? getResources().getString(shortText ? R.string.transport_mtft_standard_short : R.string.transport_mtft_standard) : getResources().getQuantityString(R.plurals.minute_short, minInterchangeTime, minInterchangeTime));

			if (diffTime) mPrefsManager.saveMtft(minInterchangeTime);
		}
	}

	/**
	 * When picking the destination, the current origin label is passed along. defMask and
	 * searchConnResFlags are empty and zero for a plain pick; during a place correction they carry
	 * the current label and the search's failure flags.
	 */
	private void startAcActivity(boolean isFrom, String defMask, int searchConnResFlags) {

		StopsActivity.AcActivityParam param = new StopsActivity.AcActivityParam(isFrom, defMask, (!isFrom) ? btnFrom.getText().toString() : "", searchConnResFlags, searchBy == SEARCH_BY_PUBLICTRANSPORT);

		Intent intent = StopsActivity.createIntent(gct.getAndroidContext(), param);

		startActivityForResult(intent, RQC_STOPS_ACTIVITY);
	}

	/**
	 * Moves the correction chain one step forward and returns whether it acted; zero flags do
	 * nothing and return false. From PLACE_SET_NONE the origin is checked first, then the
	 * destination. After PLACE_SET_FROM only the destination check can match, since 1 < 1 is false
	 * and 1 < 3 is true. After PLACE_SET_TO neither check matches, so the search runs again.
	 */
	private boolean handleFjPlacesInaccurateNextStep(int placeSet, int searchConnResFlags) {

		boolean handled = false;

		if (searchConnResFlags != 0) {

			int placeRid = 0;
			boolean notUnique = false;

			// Any bit of the mask being set selects this step.
			if (placeSet < PLACE_SET_FROM && (searchConnResFlags & 0x60) != 0) {

				// from (inaccurate)

				placeRid = R.string.transport_from;

				notUnique = ((searchConnResFlags & CrwsEnums.CrwsExFunctionResult.FROM_NOT_UNIQUE) != 0);

				handled = true;

				startAcActivity(true, btnFrom.getText().toString(), searchConnResFlags);

			} else if (placeSet < PLACE_SET_TO && (searchConnResFlags & 0xc00) != 0) {

				// to (inaccurate)

				placeRid = R.string.transport_to;

				notUnique = ((searchConnResFlags & CrwsEnums.CrwsExFunctionResult.TO_NOT_UNIQUE) != 0);

				handled = true;

				startAcActivity(false, btnTo.getText().toString(), searchConnResFlags);

			} else {

				// last step (after stops activity executed)

				if (placeSet >= PLACE_SET_FROM) {

					// The repeated search returns through onTaskCompleted, which can start the
					// chain again.
					findJourneysIfCan();

					handled = true;
				}
			}

			// A toast follows only a reopened picker. It says whether the place was not unique or
			// not found, with ^d^ replaced by the word for origin or destination.
			if (placeRid != 0) {

				// display toast

				Toast.makeText(gct.getAndroidContext(), getString(notUnique ? R.string.param_err_place_not_unique : R.string.param_err_place_not_existing).replace("^d^", getString(placeRid)), Toast.LENGTH_LONG).show();
			}
		}

		return handled;
	}

	private void findJourneysIfCan() {

		// Validation reads the button labels, so an empty origin or destination shows an alert
		// dialog and sends no request.
		if (btnFrom.getText().toString().length() == 0) {

			SimpleDialogFragment.SimpleDialogBuilder dialogBuilder = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).setTitle(R.string.dialog_alert).setMessage(R.string.param_empty_from).setPositiveButtonText(R.string.dialog_ok);

			if (dialogBuilder != null) dialogBuilder.showAllowingStateLoss();

		} else if (btnTo.getText().toString().length() == 0) {

			SimpleDialogFragment.SimpleDialogBuilder dialogBuilder = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).setTitle(R.string.dialog_alert).setMessage(R.string.param_empty_to).setPositiveButtonText(R.string.dialog_ok);

			if (dialogBuilder != null) dialogBuilder.showAllowingStateLoss();

		} else {

			if (searchBy == SEARCH_BY_PUBLICTRANSPORT) {

				ImmutableList.Builder<Integer> trTypeId = ImmutableList.builder();

				// With a known fix, "my location" labels are turned into coordinate names rounded
				// to six decimals, as the map buttons do; without a fix the names stay as they
				// are.
				if (lat != 0 && lng != 0) {

					if (btnFrom.getText().toString().startsWith(getResources().getString(R.string.my_location))) {

						from.setName(CrwsEnums.locTag + " " + ((Math.round(lat * 1000000.0) / 1000000.0)) + " " + ((Math.round(lng * 1000000.0) / 1000000.0)));
					}
					if (btnTo.getText().toString().startsWith(getResources().getString(R.string.my_location))) {

						to.setName(CrwsEnums.locTag + " " + ((Math.round(lat * 1000000.0) / 1000000.0)) + " " + ((Math.round(lng * 1000000.0) / 1000000.0)));
					}
				}

				for (int v : vehicles) {

					trTypeId.add(v);
				}

				int maxChanges;
				int minInterchangeTime;

				// Direct-only sets maxChanges to 0 and drops the chosen interchange time by
				// passing -1; otherwise maxChanges is -1 and the chosen time is sent.
				if (scOnlyDirextConn.isChecked()) {

					maxChanges = 0;
					minInterchangeTime = -1;
				} else {

					maxChanges = -1;
					minInterchangeTime = this.minInterchangeTime;
				}

				CrwsConnections.CrwsSearchConnectionsParam param = new CrwsConnections.CrwsSearchConnectionsParam(from, to, dateTime, isDeparture, maxChanges, minInterchangeTime, trTypeId.build());

				// The dialog is shown before the task starts so that cancelling it can reach
				// TASK_FIND_JOURNEYS; the result arrives in onTaskCompleted.
				progressDialog = ProgressDialog.show(getSupportFragmentManager(), progressDialog, DIALOG_PROGRESS, DIALOG_PROGRESS, getString(R.string.param_searching_journeys), true, true, null);

				getTaskFragment().executeTask(TASK_FIND_JOURNEYS, param, null, true, null);

			} else {

				// Walking and driving go through RouteByGoogleTask, whose handle is kept so it can
				// be cancelled.
				progressDialog = ProgressDialog.show(getSupportFragmentManager(), progressDialog, DIALOG_PROGRESS, DIALOG_PROGRESS, getString(R.string.route_searching), true, true, null);
				routeTask = new RouteByGoogleTask().execute(null, null, null);
			}
		}
	}

	/**
	 * Cancelling the dialog cancels both kinds of search. routeTask.cancel(false) lets a running
	 * request finish, but AsyncTask then skips onPostExecute, so no result screen opens.
	 */
	@Override
	public void onProgressDialogCancel(String dialogTag, Bundle dialogExtra) {

		if (dialogTag.equals(DIALOG_PROGRESS)) {

			taskFragment.cancelTask(TASK_FIND_JOURNEYS, null);

			if (routeTask != null) routeTask.cancel(false);
		}
	}

	/**
	 * Builds the label from "departure" or "arrival" followed by "now" for the sentinel or by the
	 * formatted time, and shows the clear button only for a real time. Each part is saved only
	 * when it changed, e.g. switching to arrival with the same time saves only the flag.
	 */
	private void setupDateTime(boolean isDeparture, DateTime dateTime) {

		boolean isDepChanged = false;
		boolean datetimeChanged = false;

		if (this.isDeparture != isDeparture) {
			isDepChanged = true;
		}

		if ((this.dateTime.getMillis() != dateTime.getMillis())) {
			datetimeChanged = true;
		}

		this.isDeparture = isDeparture;
		this.dateTime = dateTime;

		StringBuilder builder = new StringBuilder(getString(isDeparture ? R.string.departure : R.string.arrival));

		builder.append(" ");

		if (EqualsUtils.equalsCheckNull(dateTime, TimeAndDistanceUtils.MIN_VALUE_DATE_TIME_UTC)) {

			builder.append(getString(R.string.now));

			btnClearSearchTime.setVisibility(View.GONE);

		} else {

			builder.append(TimeAndDistanceUtils.getDateTimeToString(btnSearchTime.getContext(), dateTime, !isDeparture, false, true, true));

			btnClearSearchTime.setVisibility(View.VISIBLE);
		}

		btnSearchTime.setText(builder.toString());

		if (isDepChanged) mPrefsManager.saveIsDeparture(isDeparture);
		if (datetimeChanged) mPrefsManager.saveSearchTimeInMillis(dateTime.getMillis());
	}

	@Override
	public void onTaskCompleted(String taskType, TaskInterfaces.ITaskResult result, Bundle extra) {

		if (taskType.equals(TASK_FIND_JOURNEYS)) {

			// The dialog is dismissed for every result of this task, valid or not.
			if (progressDialog != null) {

				progressDialog.dismiss();

				progressDialog = null;
			}

			// An invalid result ends here with no message.
			if (result.isValidResult()) {

				CrwsConnections.CrwsSearchConnectionsResult res = (CrwsConnections.CrwsSearchConnectionsResult) result;

				// On OK, the places are saved for the next start and ResultsActivity opens with
				// the names from the request that was sent. On failure, the correction chain runs
				// first, and an error dialog follows only if it does nothing.
				if (res.getInfo().getResult() == CrwsEnums.CrwsExFunctionResult.OK) {

					// success

					mPrefsManager.saveFrom(from);
					mPrefsManager.saveTo(to);

					startActivity(ResultsActivity.createIntent(mContext, res, res.getParam().getFrom().getName(), res.getParam().getTo().getName()));

				} else {

					// an error occurred

					if (!handleFjPlacesInaccurateNextStep(PLACE_SET_NONE, res.getInfo().getResult())) {

						// Flags are tested in a fixed order and the first match wins, e.g. with
						// both NOT_FOUND and FROM_BAD set the no connection message is shown; a
						// timeout only changes the wording of that message.
						String err;

						int resultFlags = res.getInfo().getResult();

						if ((resultFlags & CrwsEnums.CrwsExFunctionResult.FROM_TO_OVERLAP) != 0) {

							// from and to overlap

							err = getString(R.string.param_err_from_to_overlap);

						} else if ((resultFlags & CrwsEnums.CrwsExFunctionResult.DATE_OUT_OF_RANGE) != 0) {

							// date out of range

							err = getString(R.string.param_err_date_out_of_range);

						} else if ((resultFlags & CrwsEnums.CrwsExFunctionResult.NOT_FOUND) != 0) {

							// no connection found

							if ((resultFlags & CrwsEnums.CrwsExFunctionResult.TIMEOUT) != 0) {

								// search timed out

								err = getString(R.string.param_err_not_found_timeout);

							} else {

								err = getString(R.string.param_err_not_found_not_timeout);
							}

						} else if ((resultFlags & CrwsEnums.CrwsExFunctionResult.FROM_BAD) != 0) {

							// no stations found

							err = getString(R.string.param_err_no_stations_found).replace("^d^", getString(R.string.transport_from));

						} else if ((resultFlags & CrwsEnums.CrwsExFunctionResult.TO_BAD) != 0) {

							// no stations found

							err = getString(R.string.param_err_no_stations_found).replace("^d^", getString(R.string.transport_to));

						} else {

							// other errors

							err = getString(R.string.err_unknown_error);
						}

						SimpleDialogFragment.SimpleDialogBuilder dialogBuilder = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).setTitle(R.string.dialog_error).setMessage(err).setPositiveButtonText(R.string.dialog_ok);

						if (dialogBuilder != null) dialogBuilder.showAllowingStateLoss();
					}
				}
			}
		}
	}

	/**
	 * Fetched from TaskFragment.getInstance on first use and then cached; onCreate fills the field
	 * through this method, and onProgressDialogCancel uses the field directly.
	 */
	@Override
	public TaskFragment getTaskFragment() {

		if (taskFragment == null) {
			taskFragment = TaskFragment.getInstance(this);
		}
		return taskFragment;
	}

	/**
	 * Fetches one walking or driving route off the main thread, then opens RouteResultActivity or
	 * shows a no route dialog. It reads from, to, lat, lng and searchBy from the activity.
	 */
	private class RouteByGoogleTask extends AsyncTask<Void, Void, Route> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Route doInBackground(Void... params) {

			try {

				// Origin and destination are sent as "lat,lng" when their name starts with the "my
				// location" text, otherwise as the name itself. Walking passes null for the last
				// two values, while driving passes "now" and "pessimistic".
				RestAdapter restAdapter = GoogleApi.getRestAdapter(0, 0, null, 0,
						from.getName().startsWith(getResources().getString(R.string.my_location)) ? lat + "," + lng : from.getName(),
						to.getName().startsWith(getResources().getString(R.string.my_location)) ? lat + "," + lng : to.getName()
						, String.valueOf(false), "TR", searchBy == SEARCH_BY_FOOT ? "walking" : "driving", searchBy == SEARCH_BY_FOOT ? null : "now", searchBy == SEARCH_BY_FOOT ? null : "pessimistic");

				GoogleApi.GetRoute routeApi = restAdapter.create(GoogleApi.GetRoute.class);
				JsonObject resp = routeApi.getRoute();

				// A null response falls through to return null, which onPostExecute treats as no
				// route.
				if (resp != null) {

					// Initialize the values
					String startAddress = null;
					String endAddress = null;
					LatLng startLocation = null;
					LatLng endLocation = null;
					LatLngBounds bounds = null;
					int distanceInMeters = 0;
					int durationInSeconds = 0;
					String polylinePoints = null;
					String summary = null;

					// Get the info of the first route and its first leg.
					JsonArray jRoutes = JsonUtils.optJsonArrayNotNull(resp,
							"routes");
					// Only the first route and its first leg are read. With no routes, a Route of
					// nulls and zeros comes back, and its missing polyline leads to the no route
					// dialog. Bounds, polyline and summary come from the route even when it has no
					// legs.
					if (jRoutes.size() > 0) {
						JsonObject jRoute = jRoutes.get(0).getAsJsonObject();
						JsonArray jLegs = JsonUtils.optJsonArrayNotNull(jRoute, "legs");
						if (jLegs.size() > 0) {
							JsonObject jLeg = jLegs.get(0).getAsJsonObject();
							startAddress = jLeg.get("start_address")
									.getAsString();
							endAddress = jLeg.get("end_address")
									.getAsString();
							JsonObject jStartLocation = JsonUtils.optJsonObjectNotNull(jLeg,
									"start_location");
							// Coordinates are read as float and widened to double for LatLng.
							startLocation = new LatLng(jStartLocation.get("lat")
									.getAsFloat(), jStartLocation.get("lng")
									.getAsFloat());
							JsonObject jEndLocation = JsonUtils.optJsonObjectNotNull(jLeg,
									"end_location");
							endLocation = new LatLng(jEndLocation.get("lat")
									.getAsFloat(), jEndLocation.get("lng")
									.getAsFloat());
							JsonObject jDistance = JsonUtils.optJsonObjectNotNull(jLeg, "distance");
							distanceInMeters = jDistance.get("value").getAsInt();
							JsonObject jDuration = JsonUtils.optJsonObjectNotNull(jLeg, "duration");
							durationInSeconds = jDuration.get("value").getAsInt();
						}

						JsonObject jBounds = JsonUtils.optJsonObjectNotNull(jRoute, "bounds");
						JsonObject jNortheast = JsonUtils.optJsonObjectNotNull(jBounds, "northeast");
						LatLng northeastLocation = new LatLng(jNortheast.get("lat")
								.getAsFloat(), jNortheast.get("lng")
								.getAsFloat());
						JsonObject jSouthwest = JsonUtils.optJsonObjectNotNull(jBounds, "southwest");
						LatLng southwestLocation = new LatLng(jSouthwest.get("lat")
								.getAsFloat(), jSouthwest.get("lng")
								.getAsFloat());
						bounds = new LatLngBounds(southwestLocation,
								northeastLocation);
						// Get overview polylines
						JsonObject jOverviewPolyline = JsonUtils.optJsonObjectNotNull(
								jRoute, "overview_polyline");
						polylinePoints = jOverviewPolyline.get("points")
								.getAsString();
						summary = jRoute.get("summary")
								.getAsString();
					}

					return new Route(startAddress, endAddress,startLocation, endLocation, bounds
							, distanceInMeters, durationInSeconds, polylinePoints, summary);
				}
			} catch (RetrofitError e) {

				// The error is logged and shown as a toast on the main thread through
				// runOnUiThread; the task then returns null.
				Timber.e(e);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String errorMessage = IzmirApi.resolveApiError(mContext, e);
						Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
					}
				});
			}

			// Reached after a network error or a null response.
			return null;
		}

		@Override
		protected void onPostExecute(Route route) {

			// The dialog is dismissed whatever the outcome.
			if (progressDialog != null) {

				progressDialog.dismiss();

				progressDialog = null;
			}

			if (route != null) {

				// Places are saved whenever a response arrived, even one without a polyline.
				mPrefsManager.saveFrom(from);
				mPrefsManager.saveTo(to);

				if (route.getPolylinePoints() != null && route.getPolylinePoints().length() > 0) {
					// The result screen opens only with a non-empty polyline; it is told whether
					// the mode is driving and whether the origin is the "my location" text.
					startActivity(RouteResultActivity.createIntent(mContext, route, searchBy == SEARCH_BY_VEHICLE, from.getName().startsWith(getResources().getString(R.string.my_location))));
				} else {

					SimpleDialogFragment.SimpleDialogBuilder dialogBuilder = SimpleDialogFragment.createBuilder(SearchActivity.this, getSupportFragmentManager()).setTitle(R.string.dialog_error).setMessage(getResources().getString(R.string.route_no_found)).setPositiveButtonText(R.string.dialog_ok);

					if (dialogBuilder != null) dialogBuilder.showAllowingStateLoss();
				}

			} else {

				SimpleDialogFragment.SimpleDialogBuilder dialogBuilder = SimpleDialogFragment.createBuilder(SearchActivity.this, getSupportFragmentManager()).setTitle(R.string.dialog_error).setMessage(getResources().getString(R.string.route_no_found)).setPositiveButtonText(R.string.dialog_ok);

				if (dialogBuilder != null) dialogBuilder.showAllowingStateLoss();
			}
		}
	}
}
