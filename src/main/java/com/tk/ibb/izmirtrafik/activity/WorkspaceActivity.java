/*
 * Builds map screens: a child layout is placed inside a shared root layout that also holds a
 * custom toolbar, an optional map with a dimming overlay, and a bottom sheet whose header and
 * content views are swapped per sheet type. The sheet's state is kept in this class's own codes.
 * The codes are set directly whenever the code changes the sheet, and are updated again from
 * BottomSheetBehavior callbacks, which then pass the change on to a list of registered listeners.
 * setContentView(int) must run before any sheet or toolbar method, because it looks up those
 * views. The map helpers need onMapReady to have stored the map. A Handler-driven task repeats a
 * polling listener call every pollingInterval milliseconds. Nested id types describe map markers
 * and write their fields in a fixed order for ApiDataInput/ApiDataOutput round trips.
 */
package com.tk.ibb.izmirtrafik.activity;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetBehavior.BottomSheetCallback;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.collect.ImmutableList;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivity;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivityWithLocation;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivityWithLocation.ILocationListener;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsDelay.CrwsTrainPositionInfo;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiBase.ApiCreator;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiBase.ApiParcelable;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiBase.IApiParcelable;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiDataIO.ApiDataInput;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiDataIO.ApiDataOutput;
import com.tk.ibb.izmirtrafik.public_transport.lib.location.LocPoint;
import com.tk.ibb.izmirtrafik.utils.Utils;
import com.tk.ibb.izmirtrafik.view.CustomMaxHeightLinearLayout;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import timber.log.Timber;

/**
 * The class passes itself to startGettingLocation, so location results come back through
 * onLocationTaskDoneListener below.
 */
public abstract class WorkspaceActivity extends BaseActivityWithLocation implements ISimpleDialogListener, OnMapReadyCallback, ILocationListener{

	/**
	 * Sheet state codes belong to this class and are distinct from BottomSheetBehavior's values.
	 * OTHER (-1) covers dragging, settling, and an expanded sheet with no content. HIDDEN is the
	 * lowest of the three real states, so the test currBtsState > HIDDEN in setBottomSheet means
	 * collapsed or expanded.
	 */
	public static final int BOTTOM_SHEET_STATE_OTHER			=		-1;
	public static final int BOTTOM_SHEET_STATE_HIDDEN			=		200;
	public static final int BOTTOM_SHEET_STATE_COLLAPSED		=		201;
	public static final int BOTTOM_SHEET_STATE_EXPANDED			=		202;
	
	/**
	 * Identifies which content the sheet is showing. currBtsType starts at 0, which matches none
	 * of these values, so the first setBottomSheet call always builds the sheet.
	 */
	public static final int BOTTOM_SHEET_TYPE_WORKSPACE			=		100;	// Normal bottom sheet view
	public static final int BOTTOM_SHEET_TYPE_POI				=		101;	// POI bottom sheet view
	public static final int BOTTOM_SHEET_TYPE_SEARCH_TIME		=		102;	// Search (By Time) view
	public static final int BOTTOM_SHEET_TYPE_VEHICLES			=		103;	// Live Vehicles view
	public static final int BOTTOM_SHEET_TYPE_LEGEND			=		104;	// Workspace Legend view
	
	/**
	 * Dialog request code; a positive answer to it finishes the activity.
	 */
	public static final int DIALOG_NO_DATA =	89; 
	
	/**
	 * Starting value only; zoomToShowAllPointsFromBounds overwrites allPoiZoomPadding from the
	 * toolbar and status bar heights.
	 */
	private static final int ALL_POIS_ZOOM_PADDING = 20;
	private int allPoiZoomPadding = ALL_POIS_ZOOM_PADDING;
	
	/**
	 * 30 * 1000 = 30000 ms between polling updates; this is copied into pollingInterval, which
	 * setPollingInterval can change.
	 */
	public static final int POLLING_INTERVAL = 30 * 1000;
	public static final long HIDE_SWIPE_REFRESH_LAYOUT_DELAY = 400;
	public static final long BTS_HIDING_DELAY = 200;
	/**
	 * Delay in ms before resetCallbacksRunnable re-registers the listener stored by
	 * resetCallbacksWithDelay.
	 */
	private static final long BOTTOM_SHEET_RESET_CALLBACKS = 600;
	/**
	 * Used until onMapReady replaces it with the zoom the map starts at.
	 */
	private static final float DEFAULT_CAMERA_ZOOM = 12.0f;
	
	/**
	 * The listener most recently registered through setBottomSheet or addBtsCallbacks; dispatch
	 * skips it whenever other listeners are also in the list.
	 */
	private IWorkspaceBottomSheetChangeListener callbackFromActivity;
	
	private int currBtsType;
	private BottomSheetBehavior bottomSheetBehavior;
	
	/**
	 * Created on first add; cleared by setBottomSheet when the sheet type changes and by
	 * removeCallbacks.
	 */
	private ArrayList<IWorkspaceBottomSheetChangeListener> listOfBtsChangeListeners;
	private int prevBtsState;
	private int currBtsState = BOTTOM_SHEET_STATE_HIDDEN;
	/**
	 * Gates hideBottomSheet, the back-press hide step and the header-tap hide step;
	 * setBottomSheetHideable keeps it in step with the behaviour's own flag.
	 */
	private boolean isBottomSheetHideable = true;
	/**
	 * Re-adds the listener saved in bottomSheetStateCallbacks; it is posted with a delay and
	 * cancelled again on each resetCallbacksWithDelay call.
	 */
	private Runnable resetCallbacksRunnable = new Runnable() {
		
		@Override
		public void run() {
			addBtsCallbacks(bottomSheetStateCallbacks);
		}
	};
	
	private IWorkspaceBottomSheetChangeListener bottomSheetStateCallbacks;
	
	private Context mContext;
	private BaseActivity mActivity;
	private GoogleMap mMap;
	private Location mCurrentLocation;
	private LatLng defaultCameraLocation;
	
	private long pollingInterval = POLLING_INTERVAL;
	private PollingDataTask pollingTask;
	private int maxMarkerBtsHeight;
	private int screenHeight;
	
	private FrameLayout childActivityContentFrame;
	private LinearLayout bottomSheetLayout;
	private CustomMaxHeightLinearLayout llCustomMaxHeight;
	private NestedScrollView nscContent;
	private LinearLayout llHeader;
	private LinearLayout llContent;
	private View mapOverlay;
	private SwipeRefreshLayout swipeRefreshLayout;
	private IPollingListener pollingListener;
	private float defaultMapZoom = DEFAULT_CAMERA_ZOOM;
	
	private RelativeLayout rlWorkspaceToolbar;
	private ImageView ivBackArrow;
	private ImageView ivWorkspaceIcon;
	private ImageView ivWorkspaceInfo;
	private ImageView ivWorkspaceMapMyLocation;
	private ImageView ivWorkspaceMapZoomOut;
	private TextView tvWorkspaceTitle;	
	/**
	 * mContext and mActivity both refer to this activity; mHandler serves the delayed listener
	 * reset.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mActivity = this;
		mHandler = new Handler();
		
	}
	
	/**
	 * The child layout is inflated against the content frame but not attached to it (attachToRoot
	 * false), so its layout params come from that frame; setupContentView then adds it. Only this
	 * overload looks up the toolbar and sheet views, so the fields those methods use are filled
	 * only after it has run.
	 */
	@Override
	public void setContentView(int layoutRid) {
		View frameRoot = inflateRootLayout();
		super.setContentView(setupContentView(frameRoot, getLayoutInflater().inflate(layoutRid, findContentFrame(frameRoot), false), null));
		initCustomToolbarViews();
		initBottomSheet();
	}

	/**
	 * Inflated with no parent; a subclass can override this to supply a different root, as long as
	 * that root has the content frame id and, for the int overload, the toolbar and sheet ids.
	 */
	protected View inflateRootLayout() {
		return getInflater().inflate(R.layout.activity_workspace, null, false);
	}

	private ViewGroup findContentFrame(View frameRoot) {
		return (ViewGroup)frameRoot.findViewById(getActivityContentFrameId());
	}

	public int getActivityContentFrameId() {
		return R.id.activity_base_content;
	}

	@Override
	public void setContentView(@NonNull View v) {
		super.setContentView(setupContentView(inflateRootLayout(), v, null));
	}

	@Override
	public void setContentView(@NonNull View v, ViewGroup.LayoutParams layoutParams) {
		super.setContentView(setupContentView(inflateRootLayout(), v, layoutParams));
	}

	/**
	 * Empties the content frame first so that a repeated call replaces the child instead of
	 * stacking on it. A null content view leaves the frame empty. The returned root is what
	 * super.setContentView receives.
	 */
	protected View setupContentView(View frameRoot, View optContentView, ViewGroup.LayoutParams optLayoutParams) {
		childActivityContentFrame=(FrameLayout)findContentFrame(frameRoot);
		childActivityContentFrame.removeAllViews();
		if (optContentView != null) {
			if (optLayoutParams != null) {
				childActivityContentFrame.addView(optContentView, optLayoutParams);
			}
			else {
				childActivityContentFrame.addView(optContentView);
			}
		}
		return frameRoot;
	}

	@Override
	public void onBackPressed() {

		// Back steps down one level: expanded to collapsed, collapsed to hidden (if hideable), and
		// otherwise (hidden, not hideable, between states, or no sheet) leaves the screen.
		if(bottomSheetBehavior != null && currBtsState == BOTTOM_SHEET_STATE_EXPANDED){
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
			currBtsState = BOTTOM_SHEET_STATE_COLLAPSED;
		}else if(bottomSheetBehavior != null && currBtsState == BOTTOM_SHEET_STATE_COLLAPSED && isBottomSheetHideable){
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
			currBtsState = BOTTOM_SHEET_STATE_HIDDEN;
		}else{
			super.onBackPressed();
		}

	}
	
	private void initCustomToolbarViews() {
		rlWorkspaceToolbar = (RelativeLayout) findViewById(R.id.rl_workspace_toolbar);
		ivBackArrow = (ImageView) findViewById(R.id.iv_back_arrow);
		ivWorkspaceIcon = (ImageView) findViewById(R.id.iv_workspace_icon);
		ivWorkspaceInfo = (ImageView) findViewById(R.id.iv_workspace_info);
		ivWorkspaceMapMyLocation = (ImageView) findViewById(R.id.iv_workspace_map_my_location);
		ivWorkspaceMapZoomOut = (ImageView) findViewById(R.id.iv_workspace_map_zoom_out);
		tvWorkspaceTitle = (TextView) findViewById(R.id.tv_workspace_title);
	}
	
	/**
	 * Finds the sheet views, attaches the state callback, then starts the sheet hidden. The header
	 * acts as a tap target that cycles the sheet through its states.
	 */
	private void initBottomSheet(){
		bottomSheetLayout = (LinearLayout) findViewById(R.id.bottom_sheet_layout);
		llCustomMaxHeight = (CustomMaxHeightLinearLayout) bottomSheetLayout.findViewById(R.id.ll_custom_max_height);
		llHeader = (LinearLayout) bottomSheetLayout.findViewById(R.id.ll_bottom_sheet_header);
		llContent = (LinearLayout) bottomSheetLayout.findViewById(R.id.ll_bottom_sheet_content);
		nscContent = (NestedScrollView) bottomSheetLayout.findViewById(R.id.bottom_sheet_content_nested_scrollview);
		bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
		
		// Starts with the full-height cap, screen height minus a status-bar-based margin.
		setLlCustomMaxHeight(false);
		
		bottomSheetBehavior.setBottomSheetCallback(new BottomSheetCallback() {
			@Override
			public void onStateChanged(@NonNull View bottomSheet, int newState) {
				// prevBtsState keeps the code the sheet had before this event, for
				// getPrevBtsState.
				prevBtsState = currBtsState;
				switch (newState) {
				case BottomSheetBehavior.STATE_COLLAPSED: {
					currBtsState = BOTTOM_SHEET_STATE_COLLAPSED;
					break;
				}
				// An expanded sheet counts as EXPANDED only when it has content. With an empty
				// content area it reports OTHER, so a header tap does nothing and Back falls
				// through to super.
				case BottomSheetBehavior.STATE_EXPANDED: {
					currBtsState = BOTTOM_SHEET_STATE_OTHER;
					if(llContent.getChildCount() > 0){
						currBtsState = BOTTOM_SHEET_STATE_EXPANDED;
					}
					break;
				}
				case BottomSheetBehavior.STATE_HIDDEN: {
					currBtsState = BOTTOM_SHEET_STATE_HIDDEN;
					break;
				}
				case BottomSheetBehavior.STATE_DRAGGING: {
					currBtsState = BOTTOM_SHEET_STATE_OTHER;
					break;
				}
				case BottomSheetBehavior.STATE_SETTLING: {
					currBtsState = BOTTOM_SHEET_STATE_OTHER;
					break;
				}
				default:
					break;
				}
				if(listOfBtsChangeListeners != null){
					// The loop runs over a copy, because a one-shot listener removes itself from
					// the list while it hears the event.
					try{
						ArrayList<IWorkspaceBottomSheetChangeListener> listeners = new ArrayList<>(listOfBtsChangeListeners);
						for (IWorkspaceBottomSheetChangeListener listener : listeners) {
							// The activity's own listener hears events only when it is the sole
							// entry. For example, with [activity listener, one-shot peek listener]
							// only the one-shot runs; after it removes itself, the activity
							// listener hears later events again.
							if(listeners.size() > 1 && listener.equals(callbackFromActivity)){
								continue;
							}
							listener.onBottomSheetStateChange(currBtsType, currBtsState);	
						}						
					}catch(ConcurrentModificationException e){
						Timber.e(e);
					}
				}
			}
			
			@Override
			public void onSlide(@NonNull View bottomSheet, float slideOffset) {
				// Dims the map in step with the sheet's slide offset.
				controlBackgroundOverlay(slideOffset);
			}
		});
		
		// The sheet is made hideable so that the initial hideBottomSheet below can take it to
		// STATE_HIDDEN; isBottomSheetHideable already starts true.
		bottomSheetBehavior.setHideable(true);
		bottomSheetBehavior.setSkipCollapsed(false);
		bottomSheetLayout.requestLayout();
		
		hideBottomSheet();
		
		llHeader.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				showOrHideBottomSheet();
			}
		});
	}
	
	/**
	 * middleState true caps the sheet at half the screen; false leaves a margin of 1.65 status bar
	 * heights. For example, a 1920 px screen with a 60 px status bar gives 1920 - (int)(99.0) =
	 * 1821 px. This also refreshes screenHeight, which controlBackgroundOverlay reads.
	 */
	public void setLlCustomMaxHeight(boolean middleState){
		float statusBarHeightInPx = getResources().getDimension(R.dimen.status_bar_height);
		screenHeight = Utils.resolveScreenHeight(mActivity);
		if(middleState){
			maxMarkerBtsHeight = screenHeight / 2;
		}else{
			maxMarkerBtsHeight = screenHeight - (int)(statusBarHeightInPx * 1.65);	
		}
		llCustomMaxHeight.setMaxHeight(maxMarkerBtsHeight);
		llCustomMaxHeight.requestLayout();
	}
	
	/**
	 * The layout is disabled so the pull gesture cannot start a refresh. The spinner's end offset
	 * is taken from swipe_refresh_layout_height. Nothing happens when the current layout has no
	 * swipe_refresh_layout view.
	 */
	public void initSwipeRefreshLayout(int color1ResId, int color2ResId){
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		if(swipeRefreshLayout != null){
			swipeRefreshLayout.setEnabled(false);
			
			swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(mContext, color1ResId),
													ContextCompat.getColor(mContext, color2ResId));
			  
			swipeRefreshLayout.setProgressViewOffset(false, 
					0, 
					getResources().getDimensionPixelSize(R.dimen.swipe_refresh_layout_height));
		}
	}
	
	/**
	 * Adds the map layout after the child content in the same FrameLayout, so it draws above that
	 * content. The optional overlay is added after the map, so it covers the map. The overlay
	 * starts GONE, and tapping it collapses the sheet to its peek.
	 */
	public void initWorkspaceMap(boolean shouldAddMapOverlay){
		SwipeRefreshLayout view = (SwipeRefreshLayout) getLayoutInflater().inflate(R.layout.layout_workspace_map, null, false);
		childActivityContentFrame.addView(view);
		
		if(shouldAddMapOverlay){
			mapOverlay = new View(childActivityContentFrame.getContext());
			mapOverlay.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, 
					LayoutParams.MATCH_PARENT));
			mapOverlay.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorAppBlack));
			mapOverlay.setVisibility(View.GONE);
			mapOverlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showBottomSheetPeek();
				}
			});
			childActivityContentFrame.addView(mapOverlay);
		}
	}
	
	/**
	 * Acts only when the sheet is at least half the screen tall; shorter sheets leave the overlay
	 * untouched. A positive offset maps to alpha 153.6 * offset, so fully expanded (1.0) gives 153
	 * and halfway (0.5) gives 76. An offset of 0 or below (collapsed or heading to hidden) clears
	 * and hides the overlay.
	 */
	private void controlBackgroundOverlay(float slideOffset){
		if(mapOverlay != null){
			if(bottomSheetLayout.getHeight() >= screenHeight / 2){
				if(slideOffset > 0){
					mapOverlay.getBackground().setAlpha((int)(153.6 * slideOffset));
					mapOverlay.setVisibility(View.VISIBLE);
				}else{
					mapOverlay.getBackground().setAlpha(0);
					mapOverlay.setVisibility(View.GONE);
				}
			}	
		}
	}
	
	/**
	 * The header's height is read only after its next layout pass, when it is known. The listener
	 * removes itself, so the peek is set once per call.
	 */
	public void evaluatePeekHeight(final View headerView){
		headerView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				headerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				final int peekHeight = headerView.getHeight();
				bottomSheetBehavior.setPeekHeight(peekHeight);
			}
		});
	}
	
	/**
	 * If the type equals the current one, only the peek height is refreshed: content, listeners
	 * and the callbacks argument are left as they are. A new type first tells the old listeners
	 * that the old type's sheet is HIDDEN, if it was collapsed or expanded. It then replaces the
	 * listener list with callbacks and swaps in the new header and content. The peek is set to the
	 * header height once layout has run.
	 */
	public void setBottomSheet(final View headerView, final View contentView, final int bottomSheetType, IWorkspaceBottomSheetChangeListener callbacks){

		if(bottomSheetBehavior != null && bottomSheetLayout != null 
				&& currBtsType == bottomSheetType){
			if(headerView != null){
				evaluatePeekHeight(headerView);
			}
		}else if(bottomSheetBehavior != null && bottomSheetLayout != null){
			if(currBtsState > BOTTOM_SHEET_STATE_HIDDEN){
				if(listOfBtsChangeListeners != null){
					for (IWorkspaceBottomSheetChangeListener listener : listOfBtsChangeListeners) {
						listener.onBottomSheetStateChange(currBtsType, BOTTOM_SHEET_STATE_HIDDEN);
					}	
				}
			}

			currBtsType = bottomSheetType;
			// Only the tracked code is reset here; the behaviour is not sent to STATE_HIDDEN. The
			// peek of 0 keeps a collapsed sheet from showing until the new header height is
			// applied.
			currBtsState = BOTTOM_SHEET_STATE_HIDDEN; 
			bottomSheetBehavior.setPeekHeight(0);

			if(listOfBtsChangeListeners != null){
				// The old type's listeners are dropped, so only the newly passed callbacks hear
				// the new sheet's events.
				listOfBtsChangeListeners.clear();	
			}

			if(callbacks != null){
				callbackFromActivity = callbacks;
				addBottomSheetStateChangeListener(callbacks);
			}

			llHeader.removeAllViews();
			llContent.removeAllViews();

			if(headerView != null){
				llHeader.addView(headerView);
			}
			
			if(contentView != null){
				llContent.addView(contentView);
			}
			
			bottomSheetLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					bottomSheetLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					// Without a header the sheet has no peek.
					final int peekHeight = headerView != null ? headerView.getHeight() : 0; 
					bottomSheetBehavior.setPeekHeight(peekHeight);
					
					if(mapOverlay != null){
						mapOverlay.setVisibility(View.GONE);
						
					}
					
					// With offset 0 this also clears the overlay's alpha when the sheet is tall
					// enough for the overlay to apply.
					controlBackgroundOverlay(0);
				}
			});
		}
	}
	
	/**
	 * Appends without clearing, so earlier listeners keep hearing events. The new listener becomes
	 * callbackFromActivity, which means it is skipped in dispatch whenever others are present.
	 * Adding the same listener twice makes it hear each event twice.
	 */
	public void addBtsCallbacks(IWorkspaceBottomSheetChangeListener callbacks){
		if(callbacks != null){
			callbackFromActivity = callbacks;
			addBottomSheetStateChangeListener(callbacks);
		}
	}
	
	public void removeCallbacks(){
		if(listOfBtsChangeListeners != null){
			listOfBtsChangeListeners.clear();
		}
	}
	
	/**
	 * Listeners are cleared at once and the given one is re-added 600 ms later. Any state change
	 * in between reaches no listener. Cancelling the pending runnable first means several calls
	 * within the window end in a single re-add of the latest listener.
	 */
	public void resetCallbacksWithDelay(IWorkspaceBottomSheetChangeListener bottomSheetStateCallbacks){
		removeCallbacks();
		this.bottomSheetStateCallbacks = bottomSheetStateCallbacks;
		mHandler.removeCallbacks(resetCallbacksRunnable);
		mHandler.postDelayed(resetCallbacksRunnable, BOTTOM_SHEET_RESET_CALLBACKS);
	}
	
	/**
	 * An already showing sheet is hidden first and peeks again only after the HIDDEN event
	 * arrives. A sheet whose peek is still pending (the behaviour is still hidden) is not showing
	 * yet: hiding it sends no HIDDEN event, and the re-open would wait for the next hide.
	 */
	public void showBottomSheet(){
		if((getCurrBtsState() == BOTTOM_SHEET_STATE_COLLAPSED ||
				getCurrBtsState() == BOTTOM_SHEET_STATE_EXPANDED)
				&& bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN){
			hideBottomSheet();
			// The one-shot listener ignores the SETTLING event and acts only when a HIDDEN event
			// arrives; it then removes itself and collapses the sheet to its peek.
			showBottomSheetPeekAfterPreviousHide();
		}else{
			showBottomSheetPeek();
		}
	}
	
	/**
	 * Header tap cycle: HIDDEN goes to COLLAPSED. COLLAPSED goes to EXPANDED if there is content,
	 * otherwise to HIDDEN if the sheet is hideable. EXPANDED goes to COLLAPSED. OTHER (dragging,
	 * settling, or expanded with no content) ignores the tap.
	 */
	public void showOrHideBottomSheet(){
		if(bottomSheetBehavior != null){
			switch (currBtsState) {
			case BOTTOM_SHEET_STATE_HIDDEN: {
				bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
				currBtsState = BOTTOM_SHEET_STATE_COLLAPSED;
				break;
			}
			case BOTTOM_SHEET_STATE_COLLAPSED: {
				if(llContent.getChildCount() > 0){
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
					currBtsState = BOTTOM_SHEET_STATE_EXPANDED;
				}else if(isBottomSheetHideable){
					hideBottomSheet();
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
					currBtsState = BOTTOM_SHEET_STATE_HIDDEN;
				}
				break;
			}
			case BOTTOM_SHEET_STATE_EXPANDED: {
				bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
				currBtsState = BOTTOM_SHEET_STATE_COLLAPSED;
				break;
			}
			default:
				break;
			}	
		}
	}
	
	public void showBottomSheetPeek(){
		if(bottomSheetBehavior != null){
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
			currBtsState = BOTTOM_SHEET_STATE_COLLAPSED;
		}
	}
	
	private void showBottomSheetPeekAfterPreviousHide(){
		if(bottomSheetBehavior != null){
			addBottomSheetStateChangeListener(new IWorkspaceBottomSheetChangeListener() {
				
				@Override
				public void onBottomSheetStateChange(int btsType, int newState) {
					if(newState == BOTTOM_SHEET_STATE_HIDDEN){
						// Dispatch iterates over a copy of the list, so removing from the live
						// list here is not seen by the loop that is running.
						listOfBtsChangeListeners.remove(this);
						showBottomSheetPeek();
					}
				}
			});
		}
	}
	
	/**
	 * Allows duplicates and null entries; callers check for null before adding.
	 */
	private void addBottomSheetStateChangeListener(IWorkspaceBottomSheetChangeListener listener){
		if(listOfBtsChangeListeners == null){
			listOfBtsChangeListeners = new ArrayList<>();
		}
		listOfBtsChangeListeners.add(listener);
	}
	
	public void showBottomSheetExpanded(){
		if(bottomSheetBehavior != null){
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			currBtsState = BOTTOM_SHEET_STATE_EXPANDED;
		}
	}
	public void hideBottomSheet(){
		if(bottomSheetBehavior != null && isBottomSheetHideable){
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
			currBtsState = BOTTOM_SHEET_STATE_HIDDEN;
		}
	}
	
	/**
	 * False keeps the sheet from hiding, true allows it. Needs initBottomSheet to have run.
	 */
	public void setBottomSheetHideable(boolean hideable){
		isBottomSheetHideable = hideable;
		// The behaviour's hideable flag is set together with the local one, so drags and this
		// class's own hide steps agree.
		bottomSheetBehavior.setHideable(hideable);
	}
	
	/**
	 * Each icon resource id above 0 shows that button, and 0 or less hides it with GONE. A null
	 * title hides the title. The black/white flags pick the tint colour. When callbacks is null,
	 * click listeners are not set, and any set by an earlier call stay in place.
	 */
	public void showWorkspaceToolbar(int backBtnResourceId,
			boolean backInBlack,
			int workspaceIconResourceId,
			String title,
			int titleColor,
			int infoBtnIconResId,
			boolean infoInBlack,
			int mapMyLocationBtnResId,
			boolean locInBlack,
			int mapZoomOutBtnResId,
			boolean zoomoutInBlack,
			final IWorkspaceToolbarClickListener callbacks){
		
		rlWorkspaceToolbar.setVisibility(View.VISIBLE);
		
		ivBackArrow.setImageResource(backBtnResourceId);
		DrawableCompat.setTint(ivBackArrow.getDrawable(), 
				ContextCompat.getColor(mContext, backInBlack ? R.color.colorAppBlack : R.color.colorAppWhite));
		ivBackArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Calls the framework back handling directly, bypassing this class's
				// onBackPressed, so the toolbar arrow leaves the screen even while the sheet is
				// open.
				WorkspaceActivity.super.onBackPressed();
			}
		});
		
		if(workspaceIconResourceId > 0){
			ivWorkspaceIcon.setVisibility(View.VISIBLE);
			ivWorkspaceIcon.setImageResource(workspaceIconResourceId);
		}else{
			ivWorkspaceIcon.setVisibility(View.GONE);
		}
		
		if(title != null){
			tvWorkspaceTitle.setVisibility(View.VISIBLE);
			tvWorkspaceTitle.setText(title);
			tvWorkspaceTitle.setTextColor(ContextCompat.getColor(mContext, titleColor));	
		}else{
			tvWorkspaceTitle.setVisibility(View.GONE);
		}
		
		setInfoBtnResId(infoBtnIconResId, infoInBlack);
		
		if(mapMyLocationBtnResId > 0){
			ivWorkspaceMapMyLocation.setVisibility(View.VISIBLE);
			ivWorkspaceMapMyLocation.setImageResource(mapMyLocationBtnResId);
			DrawableCompat.setTint(ivWorkspaceMapMyLocation.getDrawable(), 
					ContextCompat.getColor(mContext, locInBlack ? R.color.colorAppBlack : R.color.colorAppWhite));
		}else{
			ivWorkspaceMapMyLocation.setVisibility(View.GONE);
		}
		
		if(mapZoomOutBtnResId > 0){
			ivWorkspaceMapZoomOut.setVisibility(View.VISIBLE);
			ivWorkspaceMapZoomOut.setImageResource(mapZoomOutBtnResId);
			DrawableCompat.setTint(ivWorkspaceMapZoomOut.getDrawable(), 
					ContextCompat.getColor(mContext, zoomoutInBlack ? R.color.colorAppBlack : R.color.colorAppWhite));
		}else{
			ivWorkspaceMapZoomOut.setVisibility(View.GONE);
		}
		
		if(callbacks != null){
			ivWorkspaceInfo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					callbacks.onInfoBtnClick();
				}
			});
			ivWorkspaceMapMyLocation.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The sheet is hidden before the map moves, so a full-screen sheet does not
					// cover the new camera view.
					hideBottomSheet();
					callbacks.onMapMyLocBtnClick();
				}
			});
			ivWorkspaceMapZoomOut.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					hideBottomSheet();
					callbacks.onMapZoomOutClick();
				}
			});
		}
	}
	
	public RelativeLayout getWorkspaceToolbarView() {
		return rlWorkspaceToolbar;
	}
	
	public LinearLayout getWorkspaceBottomSheetView() {
		return bottomSheetLayout;
	}
	
	public TextView getTitleView() {
		return tvWorkspaceTitle;
	}
	
	public ImageView getWorkspaceInfo() {
		return ivWorkspaceInfo;
	}
	
	public int getMaxMarkerBtsHeight() {
		return maxMarkerBtsHeight;
	}
	
	/**
	 * Uses INVISIBLE rather than GONE, so the info button keeps its space in the toolbar even when
	 * no icon is given.
	 */
	public void setInfoBtnResId(int infoBtnIconResId, boolean infoInBlack){
		if(infoBtnIconResId > 0){
			ivWorkspaceInfo.setVisibility(View.VISIBLE);
			ivWorkspaceInfo.setImageResource(infoBtnIconResId);
			DrawableCompat.setTint(ivWorkspaceInfo.getDrawable(), 
					ContextCompat.getColor(mContext, infoInBlack ? R.color.colorAppBlack : R.color.colorAppWhite));
		}else{
			ivWorkspaceInfo.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Stops any previous task and creates a new one without starting it; startPolling or
	 * startPollingWhileShown must follow. The listener field is shared, so the new listener also
	 * applies to anything still scheduled.
	 */
	public void initialPolling(IPollingListener listener){
		this.pollingListener = listener;
		
		if(pollingTask != null){
			pollingTask.stopPolling();
		}
		
		pollingTask = new PollingDataTask();
	}
	
	public void startPolling(){
		if(pollingTask != null){
			pollingTask.startPolling();
		}
	}
	
	/**
	 * Starts polling only while the screen is shown; a screen that is not yet or no longer started
	 * has it started by its onStart.
	 */
	public void startPollingWhileShown(){
		if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)){
			startPolling();
		}
	}
	
	public void stopPolling(){
		if(pollingTask != null){
			pollingTask.stopPolling();
		}
	}
	
	public long getPollingInterval() {
		return pollingInterval;
	}

	public void setPollingInterval(long pollingInterval) {
		// The new interval takes effect when the running task next schedules itself; a run that is
		// already posted keeps its old time.
		this.pollingInterval = pollingInterval;
	}
	
	/**
	 * The camera position at ready time becomes the default for zoomToDefaultLocation. Zooming out
	 * is limited to 5 levels below that position, for example 12 gives a minimum of 7.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		defaultCameraLocation = googleMap.getCameraPosition().target;
		defaultMapZoom = googleMap.getCameraPosition().zoom;
		
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.getUiSettings().setMapToolbarEnabled(false);
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.setMinZoomPreference(defaultMapZoom - 5);
		
		// Without location permission this call throws SecurityException, which is ignored;
		// onLocationTaskDoneListener enables the layer again once a location is found.
		try {
			mMap.setMyLocationEnabled(true);
		}catch(SecurityException e) {
		}

		startGettingLocation(this);
	}
	
	/**
	 * Needs the map to be ready.
	 */
	public boolean isInBounds(LatLng position) {
		return getMap().getProjection().getVisibleRegion().latLngBounds.contains(position);
	}
	
	/**
	 * With no last known location it only requests one and does not zoom; a later call can use the
	 * result. With a location but no map it does nothing.
	 */
	public void zoomToCurrLocation(float zoom){
		mCurrentLocation = getLastKnownLocationIfAvailable();
		if(mCurrentLocation != null && mMap != null){
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLocation.getLatitude(),
					mCurrentLocation.getLongitude()), zoom));
		}else if(mCurrentLocation == null){
			startGettingLocation(this);
		}
	}

	public void zoomToShowAllPointsFromBounds(LatLngBounds bounds, int boundsPadding){
		if(mMap != null && bounds != null){
			// Padding is three quarters of toolbar plus status bar height. For example (168 + 72)
			// * 0.75 = 180 gives 45 px on the sides, 180 px at the top, and 45 px at the bottom,
			// or 180 px when the sheet is collapsed.
			allPoiZoomPadding = (int) ((getWorkspaceToolbarView().getHeight() + getStatusBarHeight()) * 0.75);
			int bottomPadding = allPoiZoomPadding / 4;
			if(bottomSheetBehavior != null && currBtsState == BOTTOM_SHEET_STATE_COLLAPSED)
				bottomPadding = allPoiZoomPadding;
			mMap.setPadding(allPoiZoomPadding / 4, allPoiZoomPadding, allPoiZoomPadding / 4, bottomPadding);
			
			// boundsPadding is in pixels, on top of the map padding.
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, boundsPadding);
			mMap.animateCamera(cu);
			
			mMap.setPadding(0, 0, 0, 0);
		}else{
			// Null bounds or no map fall back to the default camera; that call in turn does
			// nothing when there is no map.
			zoomToDefaultLocation(defaultMapZoom);
		}
	}
	
	public void zoomToDefaultLocation(float defaultCameraZoom){
		if(mMap != null){
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(defaultCameraLocation, defaultCameraZoom));
		}
	}
	
	public void zoomToLocation(LatLng location, float zoom){
		if(mMap != null){
			// The 300 ms animation duration with no completion callback.
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, zoom), 300, null);
		}
	}

	@Override
	public void onLocationTaskDoneListener(Location location, boolean permissionGranted, boolean locationNotFound) {
		// The dialog uses request code -1, so its positive button does not reach the
		// DIALOG_NO_DATA case that closes the screen.
		if (!permissionGranted) {
			showDialog(getString(R.string.dialog_location_permission_title), getString(R.string.dialog_location_permission_msg), -1);
		}
		else if (locationNotFound || location == null) {
			mCurrentLocation = null;
		}
		else {
			mCurrentLocation = location;
			try {
				mMap.setMyLocationEnabled(true);
			}
			catch(SecurityException e) { }
		}
	}
	
	public interface IPollingListener {
		void onPollingUpdate();
	}
	
	@Override
	public void onNegativeButtonClicked(int requestCode) {}

	@Override
	public void onNeutralButtonClicked(int requestCode) {}

	/**
	 * Only DIALOG_NO_DATA acts: confirming it closes the screen.
	 */
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		switch (requestCode) {
		case DIALOG_NO_DATA: {
			finish();
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Subclasses that show a trip map override this to return true.
	 */
	public boolean isTripMap(){
		return false;
	}
	
	/**
	 * Returns a TripPosId with all three ids set to 0 for the first trip, but only when the flag
	 * is set, the list is not empty, and that trip's position info has entries; otherwise it
	 * returns null.
	 */
	public static IMarkerId tryGetSelectedMarkerId(boolean showFirstTripPos, ImmutableList<TripWithPos> optTripPositions) {
		IMarkerId selectedMarker = null;
		if ((showFirstTripPos) && (optTripPositions != null) && (optTripPositions.size() > 0)) {
			TripWithPos tp = optTripPositions.get(0);
			if (tp.pos.getInfo().size() > 0) {
				selectedMarker = new TripPosId(0, 0, 0);
			}
		}
		return selectedMarker;
	}
	
	protected static LatLng convertLocPoint(LocPoint point) {
		return new LatLng(point.getLatitude(), point.getLongitude());
	}
	
	/**
	 * save writes tripInd then pos, and the reading constructor must read them back in that same
	 * order.
	 */
	protected static class TripWithPos extends ApiParcelable {
		public static final ApiCreator<TripWithPos> CREATOR = new ApiCreator<TripWithPos>() {
			@Override public TripWithPos create(ApiDataInput input) {
				return new TripWithPos(input);
			}
			@Override public TripWithPos[] newArray(int size) {
				return new TripWithPos[size];
			}
		};

		public final int tripInd;
		public final CrwsTrainPositionInfo pos;

		public TripWithPos(int tripInd, CrwsTrainPositionInfo pos) {
			this.tripInd = tripInd;
			this.pos = pos;
		}

		public TripWithPos(ApiDataInput input) {
			tripInd = input.readInt();
			pos = input.readObject(CrwsTrainPositionInfo.CREATOR);
		}

		@Override public void save(ApiDataOutput output, int flags) {
			output.write(tripInd);
			output.write(pos, flags);
		}
	}
	
	/**
	 * Read-only bundle of the values used to draw one map marker; all fields are set once in the
	 * constructor.
	 */
	public static class MarkerOptionsProperty{
		private VectorDrawableCompat icon;
		private String text;
		private LatLng latLng;
		private int outerOvalTransparentColor;
		private int outerOvalSelectedColor;
		private int ringColor;
		private int backgroundColor;
		private boolean isSelected;
		private float markerOvalSidePadding;
		private int course;
		
		public MarkerOptionsProperty(VectorDrawableCompat icon, String text, LatLng latLng, 
				int outerOvalTransparentColor, int outerOvalSelectedColor, int ringColor, int backgroundColor, 
				boolean isSelected, float markerOvalSidePadding, int course) {
			this.icon=icon;
			this.text=text;
			this.latLng=latLng;
			this.outerOvalTransparentColor=outerOvalTransparentColor;
			this.outerOvalSelectedColor=outerOvalSelectedColor;
			this.ringColor=ringColor;
			this.backgroundColor=backgroundColor;
			this.isSelected=isSelected;
			this.markerOvalSidePadding=markerOvalSidePadding;
			this.course=course;
		}

		public VectorDrawableCompat getIcon() {
			return icon;
		}

		public String getText() {
			return text;
		}

		public LatLng getLatLng() {
			return latLng;
		}

		public int getOuterOvalTransparentColor() {
			return outerOvalTransparentColor;
		}

		public int getOuterOvalSelectedColor() {
			return outerOvalSelectedColor;
		}

		public int getRingColor() {
			return ringColor;
		}

		public int getBackgroundColor() {
			return backgroundColor;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public float getMarkerOvalSidePadding() {
			return markerOvalSidePadding;
		}

		public int getCourse() {
			return course;
		}
	
	}
	
	public interface IWorkspaceBottomSheetChangeListener{
		void onBottomSheetStateChange(int btsType, int newState);
	}
	
	public interface IWorkspaceToolbarClickListener{
		void onInfoBtnClick();
		void onMapMyLocBtnClick();
		void onMapZoomOutClick();
	}
	
	/**
	 * The handler is bound to the thread that creates the task. The first run after creation only
	 * schedules itself, so updates start one interval after startPolling: at t + 30 s, then t + 60
	 * s, and so on. firstRun is never reset, so starting again after stopPolling calls the
	 * listener at once.
	 */
	public class PollingDataTask implements Runnable {
		public Handler mHandler = new Handler();
		public boolean going = false;
		public boolean firstRun = true;

		@Override public void run() {
			if (going) {
				if (!firstRun && pollingListener != null) {
					pollingListener.onPollingUpdate();
				}
				firstRun = false;
				mHandler.postAtTime(this,
						SystemClock.uptimeMillis() + pollingInterval);
			}
		}

		/**
		 * going = false also stops a run that is already executing from scheduling again.
		 */
		public void stopPolling() {
			going = false;
			mHandler.removeCallbacks(this);
		}

		public void startPolling() {
			going = true;
			run();
		}
	}
	
	/**
	 * getType tells stop markers (0) from position markers (1); getMarkerType carries the caller's
	 * own marker kind.
	 */
	public interface IMarkerId extends IApiParcelable {
		static final int TYPE_TRIP_STOP = 0;
		static final int TYPE_TRIP_POS = 1;

		int getType();
		int getMarkerType();
	}
	
	public static class TripStopId extends ApiParcelable implements IMarkerId {
		public static final ApiCreator<TripStopId> CREATOR = new ApiCreator<TripStopId>() {
			@Override public TripStopId create(ApiDataInput input) {
				return new TripStopId(input);
			}
			@Override public TripStopId[] newArray(int size) {
				return new TripStopId[size];
			}
		};

		public final int tripInd;
		public final int tripStopInd;
		public final int markerType;

		public TripStopId(int tripInd, int tripStopInd, int markerType) {
			this.tripInd = tripInd;
			this.tripStopInd = tripStopInd;
			this.markerType = markerType;
		}

		public TripStopId(ApiDataInput input) {
			tripInd = input.readInt();
			tripStopInd = input.readInt();
			markerType = input.readInt();
		}

		@Override public void save(ApiDataOutput output, int flags) {
			output.write(tripInd);
			output.write(tripStopInd);
			output.write(markerType);
		}

		@Override public int getType() {
			return TYPE_TRIP_STOP;
		}
		
		@Override
		public int getMarkerType() {
			return markerType;
		}

		/**
		 * markerType takes no part in hashing or equality. For example, tripInd 1 and tripStopInd
		 * 2 hash to (1 + 493) * 29 + 2 = 14328.
		 */
		@Override public int hashCode() {
			return ((tripInd + 17*29)*29) + tripStopInd;
		}

		@Override public boolean equals(Object o) {
			boolean result = true;
			if (this != o) {
				if (!(o instanceof TripStopId)) {
					result = false;	
				}
				else {
					TripStopId lhs = (TripStopId)o;
					if ((lhs == null) || (tripInd != lhs.tripInd) || (tripStopInd != lhs.tripStopInd)) {
						result = false;
					}
				}
			}
			return result;
		}
	}
	
	public static class TripPosId extends ApiParcelable implements IMarkerId {
		public static final ApiCreator<TripPosId> CREATOR = new ApiCreator<TripPosId>() {
			@Override public TripPosId create(ApiDataInput input) {
				return new TripPosId(input);
			}
			@Override public TripPosId[] newArray(int size) {
				return new TripPosId[size];
			}
		};

		public final int tripPosInd;
		public final int coreInd;
		public final int markerType;

		public TripPosId(int tripPosInd, int coreInd, int markerType) {
			this.tripPosInd = tripPosInd;
			this.coreInd = coreInd;
			this.markerType = markerType;
		}

		public TripPosId(ApiDataInput input) {
			tripPosInd = input.readInt();
			coreInd = input.readInt();
			markerType = input.readInt();
		}

		/**
		 * Fields are written in the same order that the reading constructor reads them back.
		 */
		@Override public void save(ApiDataOutput output, int flags) {
			output.write(tripPosInd);
			output.write(coreInd);
			output.write(markerType);
		}

		@Override public int getType() {
			return TYPE_TRIP_POS;
		}
		
		@Override
		public int getMarkerType() {
			return markerType;
		}
	}
	
	public int getCurrBtsType() {
		return currBtsType;
	}
	
	/**
	 * The tracked code, which can run ahead of the behaviour while an animation started by this
	 * class is still settling.
	 */
	public int getCurrBtsState() {
		return currBtsState;
	}
	
	public int getPrevBtsState() {
		return prevBtsState;
	}
	
	public SwipeRefreshLayout getSwipeRefreshLayout() {
		return swipeRefreshLayout;
	}

	public GoogleMap getMap() {
		return mMap;
	}

	public NestedScrollView getNscContent() {
		return nscContent;
	}
}
