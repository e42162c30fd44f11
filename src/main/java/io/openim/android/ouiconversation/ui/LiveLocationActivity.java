/*
 * Shows one live location sharing session on an AMap map, with a marker card for each active
 * participant and, when exactly two are active and located, a connecting line and a distance
 * label. A bottom card lists the participants and offers stop, leave or join actions. Data comes
 * from ChatVM for the resolved session id. A main-thread runnable re-reads it every 1200 ms, and
 * so do capability changes, avatar loads and picker results, all through renderState. Marker and
 * card rebuilds are skipped while a string signature of their inputs is unchanged, so code that
 * needs a forced redraw clears that signature. Avatar bitmaps load on worker threads and return to
 * the UI thread, where isUiUnavailable and a per-owner request key guard them.
 */
package io.openim.android.ouiconversation.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import io.openim.android.ouiconversation.databinding.ActivityLiveLocationBinding;
import io.openim.android.ouiconversation.vm.ChatVM;
import io.openim.android.ouiconversation.widget.LocationPulseAvatar;
import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.entity.LiveLocationPayload;
import io.openim.android.ouicore.entity.LiveLocationPresentation;
import io.openim.android.ouicore.entity.LocationAddress;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.AMapConfig;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.ThemeManager;
import io.openim.android.ouicore.widget.AMapLocationActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LiveLocationActivity extends BaseActivity<BaseViewModel, ActivityLiveLocationBinding> {
    /**
     * Intent extra keys read in onCreate. JOIN_REQUESTED triggers one joinSession call after the
     * first layout, and only when the activity is not being recreated from saved state.
     */
    public static final String SESSION_ID = "session_id";
    public static final String FOCUS_OWNER_ID = "focus_owner_id";
    public static final String JOIN_REQUESTED = "join_requested";

    /**
     * Main-looper handler that runs the refresh loop and the map-ready callback. onDestroy removes
     * everything posted to it.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    private final CustomerServiceRepository customerServiceRepository = CustomerServiceRepository.getInstance();
    /**
     * Refresh loop: renders, then reposts itself after 1200 ms. onResume and onPause remove it
     * before reposting or stopping, so only one chain runs at a time.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isUiUnavailable()) {
                return;
            }
            renderState();
            // Checked again because renderState finishes the activity when chatVM is missing, and
            // a finishing activity must not reschedule.
            if (!isUiUnavailable()) {
                refreshHandler.postDelayed(this, 1200);
            }
        }
    };

    /**
     * Stays null until the map-ready callback assigns it, so every method that touches the map
     * checks it first.
     */
    private AMap aMap;
    private ChatVM chatVM;
    /**
     * Participant markers keyed by ownerId. renderMarkers removes and refills this map each time
     * it redraws.
     */
    private final Map<String, Marker> markers = new LinkedHashMap<>();
    /**
     * Freshness TextViews created by addPerson, keyed by ownerId. The map is cleared on each
     * bottom card rebuild and updated in place on every render.
     */
    private final Map<String, TextView> freshnessLabels = new LinkedHashMap<>();
    /**
     * Decoded avatars keyed by buildMarkerCacheKey, so a new face URL, name or marker color misses
     * the cache and triggers a fresh load.
     */
    private final Map<String, Bitmap> avatarBitmaps = new LinkedHashMap<>();
    /**
     * ownerId to the cache key of the last avatar load started. The entry is removed only on
     * success, so after a failed load the same key is not requested again until the key itself
     * changes.
     */
    private final Map<String, String> markerIconRequests = new LinkedHashMap<>();
    private Polyline participantConnectionLine;
    private Marker distanceMarker;
    /**
     * Lets the automatic centering on the display participant happen once. The two-participant fit
     * can still move the camera later.
     */
    private boolean initialCameraMoved = false;
    /**
     * Active located marker count from the previous marker render. The camera fits both points
     * only when this count changes to 2.
     */
    private int lastActiveMarkerCount = 0;
    private boolean infoCollapsed = false;
    /**
     * Marker redraw signature. An empty string forces the next render to rebuild markers.
     */
    private String lastMarkerSignature = "";
    /**
     * Bottom card signature. It does not cover capabilities or the local sharing state, so code
     * that changes those clears it.
     */
    private String lastBottomInfoSignature = "";
    /**
     * Set first thing in onDestroy so late callbacks see the UI as gone, even before isDestroyed
     * turns true.
     */
    private boolean uiDisposed = false;
    private ActivityResultLauncher<String[]> locationPermissionLauncher;
    private ActivityResultLauncher<Intent> customLocationPickerLauncher;
    private String sessionId;
    private String focusOwnerId;
    /**
     * Finger-down position, used to tell a drag from a tap on the map.
     */
    private float mapTouchX;
    private float mapTouchY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both launchers are registered in onCreate, before the activity starts, as the activity
        // result API requires.
        locationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    if (isUiUnavailable()) {
                        return;
                    }
                    // Either fine or coarse location is enough. joinSession then runs its full
                    // checks again.
                    if (Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION))
                            || Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        joinSession();
                    } else {
                        toast(getString(R.string.location_unavailable));
                    }
                });
        customLocationPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Ignores cancelled pickers, missing data and a missing ChatVM.
                    if (result.getResultCode() != RESULT_OK || result.getData() == null || chatVM == null) {
                        return;
                    }
                    // The picker returns its choice in a "result" bundle. A missing latitude or
                    // longitude defaults to 0.
                    Bundle data = result.getData().getBundleExtra("result");
                    if (data == null) {
                        return;
                    }
                    double latitude = data.getDouble("latitude", 0);
                    double longitude = data.getDouble("longitude", 0);
                    String description = data.getString("description");
                    String targetSessionId = resolveSessionId();
                    chatVM.startCustomLiveLocationShare(targetSessionId, latitude, longitude, description);
                    // Clearing the signature forces the action buttons to redraw even if the
                    // participant data has not changed yet.
                    lastBottomInfoSignature = "";
                    renderState();
                });

        // The binding must exist before configureMapSystemBars, which uses view.getRoot().
        bindViewDataBinding(ActivityLiveLocationBinding.inflate(getLayoutInflater()));
        configureMapSystemBars();
        // May be null. In that case the first renderState finishes the activity.
        chatVM = BaseApp.inst().getVMByCache(ChatVM.class);
        sessionId = getIntent().getStringExtra(SESSION_ID);
        focusOwnerId = getIntent().getStringExtra(FOCUS_OWNER_ID);
        // Key and protocol are set before mapView.onCreate so the map uses them from the start.
        initMapSdk();

        view.mapView.onCreate(savedInstanceState);
        // This call is static, so it turns off WebView content debugging for the whole process.
        WebView.setWebContentsDebuggingEnabled(false);
        initView();
        // The map-ready callback is reposted to the main handler. The map is then stored and drawn
        // on the main thread, and only if the activity is still usable.
        view.mapView.getMapAsyn(aMap -> refreshHandler.post(() -> {
            if (isUiUnavailable()) {
                return;
            }
            LiveLocationActivity.this.aMap = aMap;
            initMap();
            renderState();
        }));
        // Capabilities decide whether the secondary action is visible, and they are not part of
        // the bottom signature, so that signature is reset here.
        customerServiceRepository.capabilities.observe(this, capabilities -> {
            lastBottomInfoSignature = "";
            renderState();
        });
        customerServiceRepository.refreshCapabilities();
        // Draws the bottom card right away, before the map is ready, and then starts the refresh
        // loop.
        renderState();
        refreshHandler.post(refreshRunnable);
        // Posted to the root view so the join runs after the first layout pass rather than inside
        // onCreate.
        if (savedInstanceState == null && getIntent().getBooleanExtra(JOIN_REQUESTED, false)) {
            view.getRoot().post(this::joinSession);
        }
    }

    /**
     * Draws edge to edge behind system bars colored like the card surface. The insets listener
     * pads the root by the system bar insets so content stays clear of them.
     */
    private void configureMapSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        int color = ContextCompat.getColor(this, R.color.surface_card);
        getWindow().setStatusBarColor(color);
        getWindow().setNavigationBarColor(color);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Dark bar icons on a light theme and light icons on a dark theme.
        boolean lightSystemBars = !ThemeManager.isDark(this);
        controller.setAppearanceLightStatusBars(lightSystemBars);
        controller.setAppearanceLightNavigationBars(lightSystemBars);
        ViewCompat.setOnApplyWindowInsetsListener(view.getRoot(), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(view.getRoot());
    }

    private void initMapSdk() {
        MapsInitializer.setApiKey("YOUR_AMAP_API_KEY");
        // 2 selects HTTPS for map requests
        MapsInitializer.setProtocol(2);
    }

    private void initMap() {
        // The night map style follows the app's dark theme.
        aMap.setMapType(ThemeManager.isDark(this) ? AMap.MAP_TYPE_NIGHT : AMap.MAP_TYPE_NORMAL);
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setRotateGesturesEnabled(true);
        // A tap on the map collapses the card to its peek view.
        aMap.setOnMapClickListener(latLng -> collapseInfoCard(true));
        // Collapse the info card once the user starts dragging or pinching the map
        aMap.setOnMapTouchListener(event -> {
            // ACTION_DOWN only records the start point. Later moves are measured against it.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mapTouchX = event.getX();
                mapTouchY = event.getY();
                return;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // A second finger, or movement beyond the touch slop on either axis, collapses the
                // card. With a 24 px slop, a 30 px drag collapses it and a 10 px wobble does not.
                int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
                if (event.getPointerCount() > 1
                        || Math.abs(event.getX() - mapTouchX) > touchSlop
                        || Math.abs(event.getY() - mapTouchY) > touchSlop) {
                    collapseInfoCard(true);
                }
            }
        });
    }

    private void initView() {
        view.back.setOnClickListener(v -> finish());
        view.moreAction.setOnClickListener(v -> setInfoCollapsed(!infoCollapsed, true));
        // Any change in the bottom card's size resizes the map's bottom margin.
        view.bottomInfoCard.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateMapViewport());
        // Recentering also expands the card, so the button always ends with the full card shown.
        view.locationAction.setOnClickListener(v -> {
            expandInfoCard(true);
            moveCameraToFocus(true);
        });
        view.infoPeekCard.setOnClickListener(v -> expandInfoCard(true));
        view.secondaryAction.setOnClickListener(v -> openCustomJoinPicker());
        // While this device is sharing this session and the self entry is active, the button stops
        // or leaves. The initiator sends "user_stop", anyone else "user_leave", and then the
        // screen closes. Otherwise it joins when a session id is known.
        view.primaryAction.setOnClickListener(v -> {
            if (chatVM == null) {
                return;
            }
            List<LiveLocationPayload> states = chatVM.getLiveLocationParticipantsForSession(resolveSessionId());
            LiveLocationPayload selfState = findSelfState(sortParticipants(states));
            if (isLocallySharingSession() && selfState != null && !isEnded(selfState)) {
                boolean stop = Boolean.TRUE.equals(selfState.initiator);
                chatVM.stopLiveLocationShare(resolveSessionId(), stop ? "user_stop" : "user_leave");
                finish();
                return;
            }
            if (!TextUtils.isEmpty(resolveSessionId())) {
                joinSession();
                renderState();
            }
        });
    }

    /**
     * True only if the view model is sharing and its current session is the one shown here.
     * Sharing in another session does not count.
     */
    private boolean isLocallySharingSession() {
        return chatVM != null
                && chatVM.isLiveLocationSharing()
                && TextUtils.equals(resolveSessionId(), chatVM.getCurrentLiveLocationSessionId());
    }

    /**
     * Guards run in order. An ended or empty session shows a toast. Any share already running
     * returns silently, even one for another session. Missing permission starts the permission
     * request, whose result calls back into this method.
     */
    private void joinSession() {
        if (chatVM == null || isUiUnavailable()) {
            return;
        }
        LiveLocationPresentation presentation = presentation(chatVM.getLiveLocationParticipantsForSession(resolveSessionId()));
        if (presentation.ended || presentation.active.isEmpty()) {
            toast(getString(R.string.live_location_ended));
            return;
        }
        if (chatVM.isLiveLocationSharing()) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationPermissionLauncher.launch(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION});
            return;
        }
        chatVM.startLiveLocationShare(resolveSessionId());
    }

    /**
     * Lets a user with customer service access join with a chosen point instead of the device
     * location. It needs the Android map key and opens AMapLocationActivity in pick-only mode.
     * customLocationPickerLauncher handles the result.
     */
    private void openCustomJoinPicker() {
        if (chatVM == null || TextUtils.isEmpty(resolveSessionId())) {
            return;
        }
        if (!AMapConfig.hasAndroidKey()) {
            toast(getString(R.string.no_map_key));
            return;
        }
        Intent intent = new Intent(this, AMapLocationActivity.class);
        intent.putExtra("action", "pick_only");
        customLocationPickerLauncher.launch(intent);
    }

    private boolean hasCustomerServiceAccess() {
        // An unknown capabilities value counts as no access.
        CustomerServiceRepository.Capabilities capabilities = customerServiceRepository.capabilities.val();
        return capabilities != null && capabilities.customerService;
    }

    /**
     * The intent's session id wins. Otherwise the view model's current session id is cached in
     * sessionId, so once non-empty it stays fixed. A null result is tried again on the next call.
     */
    private String resolveSessionId() {
        if (!TextUtils.isEmpty(sessionId)) {
            return sessionId;
        }
        if (chatVM != null) {
            sessionId = chatVM.getCurrentLiveLocationSessionId();
        }
        return sessionId;
    }

    /**
     * Single render entry point: sort participants, choose the display participant, update the
     * subtitle, then markers and the bottom card behind their signatures.
     */
    private void renderState() {
        if (isUiUnavailable()) {
            return;
        }
        if (chatVM == null) {
            finish();
            return;
        }
        List<LiveLocationPayload> participants = sortParticipants(chatVM.getLiveLocationParticipantsForSession(resolveSessionId()));
        LiveLocationPayload self = pickDisplayParticipant(participants);
        LiveLocationPresentation presentation = presentation(participants);
        // Rebuilt on every tick so the elapsed time shown keeps advancing.
        view.shareSubtitle.setText(presentation.ended
                ? getString(R.string.location_live_ended_bubble)
                : getString(R.string.location_live_count, presentation.active.size(), presentation.elapsed()));
        renderMarkersIfNeeded(participants, self);
        renderBottomInfoIfNeeded(participants, self);
        // Freshness labels are updated in place on each tick, separately from the bottom card
        // rebuild.
        for (LiveLocationPayload participant : participants) {
            TextView freshnessView = freshnessLabels.get(participant.ownerId);
            if (freshnessView != null) {
                String freshness = freshness(participant);
                freshnessView.setText(freshness);
                freshnessView.setVisibility(TextUtils.isEmpty(freshness) ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Returns a sorted copy, or an empty immutable list for null or empty input. Example:
     * other(t=5), initiator(t=9), self(t=1) becomes self, initiator, other. A null timestamp
     * counts as 0 and sorts last within its rank.
     */
    private List<LiveLocationPayload> sortParticipants(List<LiveLocationPayload> participants) {
        if (participants == null || participants.isEmpty()) {
            return Collections.emptyList();
        }
        List<LiveLocationPayload> sorted = new ArrayList<>(participants);
        // Self first, then the initiator, then others; newest update first within a rank
        sorted.sort((a, b) -> {
            int rankA = participantRank(a);
            int rankB = participantRank(b);
            if (rankA != rankB) {
                return Integer.compare(rankA, rankB);
            }
            long timeA = a == null || a.timestamp == null ? 0 : a.timestamp;
            long timeB = b == null || b.timestamp == null ? 0 : b.timestamp;
            return Long.compare(timeB, timeA);
        });
        return sorted;
    }

    /**
     * Null entries get 99 so they sort after every real participant.
     */
    private int participantRank(LiveLocationPayload payload) {
        if (payload == null) {
            return 99;
        }
        if (isSelf(payload)) {
            return 0;
        }
        if (Boolean.TRUE.equals(payload.initiator)) {
            return 1;
        }
        return 2;
    }

    /**
     * Does nothing until the map is ready. After that it rebuilds only when the marker signature
     * changes.
     */
    private void renderMarkersIfNeeded(List<LiveLocationPayload> participants, LiveLocationPayload self) {
        if (aMap == null) {
            return;
        }
        String signature = buildMarkerSignature(participants);
        if (TextUtils.equals(signature, lastMarkerSignature)) {
            return;
        }
        lastMarkerSignature = signature;
        renderMarkers(participants, self);
    }

    /**
     * Removes every old marker, the distance label and the line, then adds them again from the
     * current list.
     */
    private void renderMarkers(List<LiveLocationPayload> participants, LiveLocationPayload self) {
        if (aMap == null) {
            return;
        }
        for (Marker marker : markers.values()) {
            marker.remove();
        }
        markers.clear();
        if (distanceMarker != null) {
            distanceMarker.remove();
            distanceMarker = null;
        }
        if (participantConnectionLine != null) {
            participantConnectionLine.remove();
            participantConnectionLine = null;
        }
        List<LatLng> activePolylinePoints = new ArrayList<>();
        // Skips participants without coordinates, participants who have ended, and everyone once
        // the whole session has ended.
        for (LiveLocationPayload participant : participants) {
            if (!LiveLocationPresentation.hasCoordinate(participant) || presentation(participants).ended
                    || isEnded(participant)) {
                continue;
            }
            LatLng latLng = new LatLng(participant.latitude, participant.longitude);
            if (!isEnded(participant)) {
                activePolylinePoints.add(latLng);
            }
            // The eastern participant gets its avatar on the right so the two cards point away from each other
            boolean avatarOnRight = false;
            // The avatar goes on the right when this participant lies east of any other located,
            // active participant. On equal longitudes it goes on the right only for the first
            // entry in the sorted list. Example: A at 116.40 and B at 116.41 put B's avatar right
            // and A's left.
            for (LiveLocationPayload item : participants) {
                if (item != participant
                        && LiveLocationPresentation.hasCoordinate(item)
                        && !isEnded(item)
                        && (participant.longitude > item.longitude
                        || participant.longitude.equals(item.longitude) && participants.indexOf(participant) == 0)) {
                    avatarOnRight = true;
                }
            }
            // Anchor at the pin dot below the avatar
            Marker marker = aMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .anchor(avatarOnRight ? 0.8192771f : 0.18072289f, 0.90789473f)
                    .icon(resolveMarkerIcon(participant, avatarOnRight)));
            markers.put(participant.ownerId, marker);
        }
        // Compared with the previous render's count before that count is updated. A change from 1
        // to 2 fits both points, while 2 followed by 2 leaves the camera where the user moved it.
        boolean countTransitionNeedsFit = activePolylinePoints.size() == 2 && lastActiveMarkerCount != 2;
        if (activePolylinePoints.size() == 2) {
            participantConnectionLine = aMap.addPolyline(new PolylineOptions()
                    .addAll(activePolylinePoints)
                    .width(Common.dp2px(2))
                    .color(0xFF1687FF)
                    .geodesic(true)
                    .zIndex(1));
            LatLng first = activePolylinePoints.get(0);
            LatLng second = activePolylinePoints.get(1);
            // The distance label sits at the plain average of the two latitudes and the two
            // longitudes.
            distanceMarker = aMap.addMarker(new MarkerOptions()
                    .position(new LatLng((first.latitude + second.latitude) / 2, (first.longitude + second.longitude) / 2))
                    .anchor(0.5f, 0.5f)
                    .icon(distanceIcon(distanceText(participants))));
        }
        if (countTransitionNeedsFit) {
            LatLngBounds bounds = new LatLngBounds.Builder()
                    .include(activePolylinePoints.get(0))
                    .include(activePolylinePoints.get(1))
                    .build();
            // Fits both points with 84 dp of padding and counts as the initial camera move.
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, Common.dp2px(84)));
            initialCameraMoved = true;
        } else if (!initialCameraMoved && self != null && self.latitude != null && self.longitude != null) {
            moveCameraToFocus(false);
            initialCameraMoved = true;
        }
        lastActiveMarkerCount = activePolylinePoints.size();
    }

    /**
     * Uses the cached avatar when present. On a miss it starts a load and draws the marker now
     * with an initial letter. The completed load clears the marker signature so the marker is
     * redrawn with the avatar.
     */
    private BitmapDescriptor resolveMarkerIcon(LiveLocationPayload participant, boolean avatarOnRight) {
        String cacheKey = buildMarkerCacheKey(participant);
        Bitmap avatarBitmap = avatarBitmaps.get(cacheKey);
        if (avatarBitmap == null) {
            requestMarkerAvatar(participant, cacheKey);
        }
        return buildMarkerDescriptor(participant, avatarBitmap, avatarOnRight);
    }

    /**
     * Rebuilds the bottom card only when its signature changes.
     */
    private void renderBottomInfoIfNeeded(List<LiveLocationPayload> participants, LiveLocationPayload self) {
        String signature = buildBottomInfoSignature(participants, self);
        if (TextUtils.equals(signature, lastBottomInfoSignature)) {
            return;
        }
        lastBottomInfoSignature = signature;
        renderBottomInfo(participants, self);
    }

    /**
     * Rebuilds the participant row from scratch each time. The freshness label map is cleared with
     * it and refilled by addPerson.
     */
    private void renderBottomInfo(List<LiveLocationPayload> participants, LiveLocationPayload self) {
        if (isUiUnavailable()) {
            return;
        }
        view.infoPeekText.setText(R.string.show_share_location_info);
        view.participantList.removeAllViews();
        freshnessLabels.clear();
        // With no display participant, which happens only for an empty list, both actions are
        // hidden and the row stays empty.
        if (self == null) {
            view.primaryAction.setVisibility(View.GONE);
            view.secondaryAction.setVisibility(View.GONE);
            return;
        }
        LiveLocationPayload selfState = findSelfState(participants);
        boolean sessionEnded = IMUtil.isLiveLocationSessionEnded(participants);
        boolean hasOtherActiveParticipant = false;
        for (LiveLocationPayload participant : participants) {
            if (participant != null && !isSelf(participant) && !isEnded(participant)) {
                hasOtherActiveParticipant = true;
                break;
            }
        }
        // Ended session hides both actions. Active local share shows stop or leave. No other
        // active participant and no active self entry hides both. Any other case offers join, plus
        // custom join for users with customer service access.
        if (sessionEnded) {
            view.primaryAction.setVisibility(View.GONE);
            view.secondaryAction.setVisibility(View.GONE);
        } else if (isLocallySharingSession() && selfState != null && !isEnded(selfState)) {
            view.primaryAction.setVisibility(View.VISIBLE);
            view.secondaryAction.setVisibility(View.GONE);
            view.primaryAction.setText(Boolean.TRUE.equals(selfState.initiator) ? R.string.live_location_stop : R.string.live_location_leave);
        } else if (!hasOtherActiveParticipant && (selfState == null || isEnded(selfState))) {
            view.primaryAction.setVisibility(View.GONE);
            view.secondaryAction.setVisibility(View.GONE);
        } else {
            view.primaryAction.setVisibility(View.VISIBLE);
            view.primaryAction.setText(R.string.join_share_location);
            view.secondaryAction.setVisibility(hasCustomerServiceAccess() ? View.VISIBLE : View.GONE);
        }
        LiveLocationPresentation presentation = presentation(participants);
        // The title shows the ended text, the both-sharing text when at least two participants are
        // active, and the waiting text otherwise.
        view.shareTitle.setText(presentation.ended
                ? R.string.location_live_ended_bubble
                : presentation.active.size() >= 2
                ? R.string.location_live_both
                : R.string.location_live_waiting);
        GradientDrawable pillBackground = new GradientDrawable();
        pillBackground.setCornerRadius(Common.dp2px(14));
        // The pill color depends on whether this device is sharing this session.
        pillBackground.setColor(isLocallySharingSession() ? 0xFFFA5555 : 0xFF1687FF);
        view.primaryAction.setBackground(pillBackground);
        // List.sort is stable, so initiators move to the front and everyone else keeps the order
        // from sortParticipants.
        List<LiveLocationPayload> sortedParticipants = new ArrayList<>(participants);
        sortedParticipants.sort((a, b) -> Boolean.compare(!Boolean.TRUE.equals(a.initiator), !Boolean.TRUE.equals(b.initiator)));
        // Layout: first person, a 104 dp distance column, then the second person or a "not joined"
        // placeholder. The two side columns share the remaining width equally, and only the first
        // two participants are shown.
        if (!sortedParticipants.isEmpty()) {
            addPerson(sortedParticipants.get(0), presentation);
        }
        TextView distanceView = new TextView(this);
        distanceView.setGravity(android.view.Gravity.CENTER);
        distanceView.setTextSize(13);
        distanceView.setMaxLines(3);
        distanceView.setTextColor(ContextCompat.getColor(this, R.color.txt_black));
        distanceView.setText(presentation.ended ? "" : distanceText(participants));
        LinearLayout.LayoutParams distanceParams = new LinearLayout.LayoutParams(Common.dp2px(104), ViewGroup.LayoutParams.WRAP_CONTENT);
        view.participantList.addView(distanceView, distanceParams);
        if (sortedParticipants.size() > 1) {
            addPerson(sortedParticipants.get(1), presentation);
        } else {
            TextView pendingView = new TextView(this);
            pendingView.setGravity(android.view.Gravity.CENTER);
            pendingView.setTextSize(13);
            pendingView.setTextColor(ContextCompat.getColor(this, R.color.text_muted));
            pendingView.setText(R.string.location_live_not_joined);
            LinearLayout.LayoutParams pendingParams = new LinearLayout.LayoutParams(0, Common.dp2px(86), 1f);
            view.participantList.addView(pendingView, pendingParams);
        }
    }

    /**
     * Built with the current time on every call, so elapsed values are fresh. The self id is empty
     * when no login certificate exists.
     */
    private LiveLocationPresentation presentation(List<LiveLocationPayload> participants) {
        String selfId = BaseApp.inst().loginCertificate == null ? "" : BaseApp.inst().loginCertificate.userID;
        return new LiveLocationPresentation(participants, selfId, System.currentTimeMillis());
    }

    /**
     * One column per person: a pulsing avatar, the name (or the "me" string for self) and a
     * freshness label registered for in-place updates. The pulse is on only while the session and
     * the participant are active and not paused.
     */
    private void addPerson(LiveLocationPayload participant, LiveLocationPresentation presentation) {
        LinearLayout personView = new LinearLayout(this);
        personView.setOrientation(LinearLayout.VERTICAL);
        personView.setGravity(android.view.Gravity.CENTER);

        LocationPulseAvatar avatar = new LocationPulseAvatar(this, 48);
        avatar.bind(resolveParticipantFaceUrl(participant), resolveParticipantName(participant),
                !presentation.ended && !isEnded(participant) && !Boolean.TRUE.equals(participant.paused));
        personView.addView(avatar, new LinearLayout.LayoutParams(Common.dp2px(48), Common.dp2px(48)));

        TextView name = new TextView(this);
        name.setTextSize(15);
        name.setMaxLines(1);
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        name.setGravity(android.view.Gravity.CENTER);
        name.setTextColor(ContextCompat.getColor(this, R.color.txt_black));
        name.setText(isSelf(participant) ? getString(R.string.location_live_me) : resolveParticipantName(participant));
        personView.addView(name);

        TextView freshnessView = new TextView(this);
        freshnessView.setTextSize(11);
        freshnessView.setGravity(android.view.Gravity.CENTER);
        freshnessView.setMaxLines(2);
        freshnessView.setEllipsize(TextUtils.TruncateAt.END);
        freshnessView.setTextColor(ContextCompat.getColor(this, R.color.text_muted));
        String freshness = freshness(participant);
        freshnessView.setText(freshness);
        freshnessView.setVisibility(TextUtils.isEmpty(freshness) ? View.GONE : View.VISIBLE);
        personView.addView(freshnessView);
        freshnessLabels.put(participant.ownerId, freshnessView);

        // Setting focusOwnerId also makes this person the display participant in later renders,
        // not just for this camera move.
        personView.setOnClickListener(v -> {
            focusOwnerId = participant.ownerId;
            moveCameraToFocus(true);
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        view.participantList.addView(personView, params);
    }

    /**
     * State text (ended or paused) comes first, joined to a resolved address with " · ". Example:
     * paused with address "X" gives "paused-text · X". Active with an unresolved address gives "".
     */
    private String freshness(LiveLocationPayload participant) {
        String address = participant == null || !LocationAddress.isResolved(participant.address) ? ""
                : participant.address.trim();
        String stateText = isEnded(participant)
                ? getString(R.string.live_location_participant_ended)
                : participant != null && Boolean.TRUE.equals(participant.paused)
                ? getString(R.string.location_live_paused)
                : "";
        if (!TextUtils.isEmpty(stateText)) {
            return TextUtils.isEmpty(address) ? stateText : stateText + " · " + address;
        }
        return address;
    }

    /**
     * Needs exactly two active participants with coordinates. Otherwise it returns the waiting
     * text.
     */
    private String distanceText(List<LiveLocationPayload> participants) {
        List<LiveLocationPayload> located = new ArrayList<>();
        for (LiveLocationPayload participant : presentation(participants).active) {
            if (LiveLocationPresentation.hasCoordinate(participant)) {
                located.add(participant);
            }
        }
        if (located.size() != 2) {
            return getString(R.string.location_live_waiting);
        }
        float[] result = new float[1];
        Location.distanceBetween(located.get(0).latitude, located.get(0).longitude,
                located.get(1).latitude, located.get(1).longitude, result);
        // Chinese locales get Chinese unit labels, and all others get km or m. Locale.US keeps a
        // dot as the decimal separator. Example: 1530 m shows as "1.5 km", while 850.4 m rounds to
        // "850 m".
        String distance = getResources().getConfiguration().getLocales().get(0)
                .getLanguage().equals("zh")
                ? result[0] >= 1000 ? String.format(Locale.US, "%.1f 公里", result[0] / 1000f) : Math.round(result[0]) + " 米"
                : result[0] >= 1000 ? String.format(Locale.US, "%.1f km", result[0] / 1000f) : Math.round(result[0]) + " m";
        return getString(R.string.location_live_distance, distance);
    }

    /**
     * Draws an off-screen TextView into a bitmap. Measuring with UNSPECIFIED and laying out at its
     * measured size are required before draw, and the bitmap is sized to match.
     */
    private BitmapDescriptor distanceIcon(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(12);
        label.setPadding(Common.dp2px(10), Common.dp2px(6), Common.dp2px(10), Common.dp2px(6));
        label.setTextColor(ContextCompat.getColor(this, R.color.txt_black));
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(this, R.color.surface_card));
        background.setCornerRadius(Common.dp2px(16));
        label.setBackground(background);
        label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        label.layout(0, 0, label.getMeasuredWidth(), label.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(label.getMeasuredWidth(), label.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        label.draw(new Canvas(bitmap));
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * The map's bottom margin is 60 dp when collapsed, or the card height minus 20 dp when
     * expanded so the map runs under the card's top edge. It is clamped at 0. Example: a 300 px
     * card at 3x density gives 240 px. The location button sits 32 dp above that margin.
     */
    private void updateMapViewport() {
        if (view == null) {
            return;
        }
        int collapsedHeight = Common.dp2px(60);
        int expandedHeight = Math.max(0, view.bottomInfoCard.getHeight() - Common.dp2px(20));
        int bottomMargin = infoCollapsed ? collapsedHeight : expandedHeight;
        FrameLayout.LayoutParams mapParams = (FrameLayout.LayoutParams) view.mapView.getLayoutParams();
        // The map's layout params are set only when the margin changes, since setting them
        // requests a new layout.
        if (mapParams.bottomMargin != bottomMargin) {
            mapParams.bottomMargin = bottomMargin;
            view.mapView.setLayoutParams(mapParams);
        }
        FrameLayout.LayoutParams actionParams = (FrameLayout.LayoutParams) view.locationAction.getLayoutParams();
        actionParams.bottomMargin = bottomMargin + Common.dp2px(32);
        view.locationAction.setLayoutParams(actionParams);
    }

    /**
     * Coordinates are formatted to six decimals with Locale.US, so changes below that precision do
     * not redraw markers. Per-participant freshness text and the session's ended flag are also
     * included because both appear on the marker cards.
     */
    private String buildMarkerSignature(List<LiveLocationPayload> participants) {
        StringBuilder builder = new StringBuilder();
        if (participants != null) {
            for (LiveLocationPayload participant : participants) {
                if (participant == null) {
                    continue;
                }
                builder.append(participant.ownerId).append('|')
                        .append(participant.latitude == null ? "" : String.format(Locale.US, "%.6f", participant.latitude)).append('|')
                        .append(participant.longitude == null ? "" : String.format(Locale.US, "%.6f", participant.longitude)).append('|')
                        .append(participant.ownerFaceUrl == null ? "" : participant.ownerFaceUrl).append('|')
                        .append(participant.ownerName == null ? "" : participant.ownerName).append('|')
                        .append(participant.customType == null ? "" : participant.customType).append('|')
                        .append(participant.initiator == null ? "" : participant.initiator).append(';');
            }
        }
        for (LiveLocationPayload participant : participants) {
            builder.append(freshness(participant));
        }
        builder.append(presentation(participants).ended);
        return builder.toString();
    }

    /**
     * Covers the display participant, its status text and every field the card shows, including
     * the ended state, pause, address, name and face URL.
     */
    private String buildBottomInfoSignature(List<LiveLocationPayload> participants, LiveLocationPayload self) {
        StringBuilder builder = new StringBuilder();
        builder.append(self == null ? "" : self.ownerId).append('|');
        builder.append(self == null ? "" : IMUtil.getLiveLocationStatusText(self)).append('|');
        if (participants != null) {
            for (LiveLocationPayload participant : participants) {
                if (participant == null) {
                    continue;
                }
                builder.append(participant.ownerId).append('|')
                        .append(participant.customType == null ? "" : participant.customType).append('|')
                        .append(isEnded(participant)).append('|')
                        .append(participant.latitude).append(participant.longitude)
                        .append(participant.paused).append(participant.address)
                        .append(participant.ownerName).append(participant.ownerFaceUrl)
                        .append(';');
            }
        }
        return builder.toString();
    }

    /**
     * Zooms to level 16 on the focusOwnerId participant if one is found, otherwise on the display
     * participant. Nothing moves if that participant lacks coordinates.
     */
    private void moveCameraToFocus(boolean animated) {
        if (aMap == null) {
            return;
        }
        List<LiveLocationPayload> participants = chatVM == null
                ? Collections.emptyList() : sortParticipants(chatVM.getLiveLocationParticipantsForSession(resolveSessionId()));
        LiveLocationPayload focus = null;
        if (!TextUtils.isEmpty(focusOwnerId)) {
            for (LiveLocationPayload participant : participants) {
                if (participant != null && TextUtils.equals(focusOwnerId, participant.ownerId)) {
                    focus = participant;
                    break;
                }
            }
        }
        if (focus == null) {
            focus = pickDisplayParticipant(participants);
        }
        if (focus != null && focus.latitude != null && focus.longitude != null) {
            LatLng target = new LatLng(focus.latitude, focus.longitude);
            if (animated) {
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 16));
            } else {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 16));
            }
        }
    }

    /**
     * Priority order: the focused owner (even if ended), an active self entry, an active
     * initiator, any active participant, then the first entry. Null is returned only for an empty
     * list.
     */
    private LiveLocationPayload pickDisplayParticipant(List<LiveLocationPayload> participants) {
        if (participants == null || participants.isEmpty()) {
            return null;
        }
        if (!TextUtils.isEmpty(focusOwnerId)) {
            for (LiveLocationPayload participant : participants) {
                if (participant != null && TextUtils.equals(focusOwnerId, participant.ownerId)) {
                    return participant;
                }
            }
        }
        LiveLocationPayload self = findSelfState(participants);
        if (self != null && !isEnded(self)) {
            return self;
        }
        for (LiveLocationPayload participant : participants) {
            if (participant != null && Boolean.TRUE.equals(participant.initiator) && !isEnded(participant)) {
                return participant;
            }
        }
        for (LiveLocationPayload participant : participants) {
            if (!isEnded(participant)) {
                return participant;
            }
        }
        return participants.get(0);
    }

    /**
     * Matches on the login userID. It returns null when no one is logged in or no entry matches.
     */
    private LiveLocationPayload findSelfState(List<LiveLocationPayload> participants) {
        String selfId = BaseApp.inst().loginCertificate == null ? null : BaseApp.inst().loginCertificate.userID;
        if (TextUtils.isEmpty(selfId) || participants == null) {
            return null;
        }
        for (LiveLocationPayload participant : participants) {
            if (participant != null && TextUtils.equals(selfId, participant.ownerId)) {
                return participant;
            }
        }
        return null;
    }

    private boolean isSelf(LiveLocationPayload participant) {
        if (participant == null) {
            return false;
        }
        String selfId = BaseApp.inst().loginCertificate == null ? null : BaseApp.inst().loginCertificate.userID;
        return !TextUtils.isEmpty(selfId) && TextUtils.equals(selfId, participant.ownerId);
    }

    /**
     * A null entry counts as ended, so callers can pass list items without checking for null.
     */
    private boolean isEnded(LiveLocationPayload participant) {
        return participant == null || IMUtil.isLiveLocationEnded(participant);
    }

    /**
     * Falls back from the display name to the raw ownerId, then to the generic share-location
     * string.
     */
    private String resolveParticipantName(LiveLocationPayload participant) {
        if (participant == null) {
            return getString(R.string.share_location);
        }
        return !TextUtils.isEmpty(participant.ownerName)
                ? participant.ownerName
                : TextUtils.isEmpty(participant.ownerId) ? getString(R.string.share_location) : participant.ownerId;
    }

    /**
     * For self, the logged-in account's face URL takes precedence over the one in the payload.
     */
    private String resolveParticipantFaceUrl(LiveLocationPayload participant) {
        if (participant == null) {
            return "";
        }
        if (isSelf(participant) && BaseApp.inst().loginCertificate != null
                && !TextUtils.isEmpty(BaseApp.inst().loginCertificate.faceURL)) {
            return BaseApp.inst().loginCertificate.faceURL;
        }
        return !TextUtils.isEmpty(participant.ownerFaceUrl) ? participant.ownerFaceUrl : "";
    }

    /**
     * Keys the bitmap cache by owner, face URL, name and marker color, so a change in any of them
     * forces a new avatar load.
     */
    private String buildMarkerCacheKey(LiveLocationPayload participant) {
        if (participant == null) {
            return "empty";
        }
        return (participant.ownerId == null ? "" : participant.ownerId)
                + "|" + resolveParticipantFaceUrl(participant)
                + "|" + resolveParticipantName(participant)
                + "|" + resolveMarkerColor(participant);
    }

    /**
     * Skips a participant without an owner id or avatar URL, and skips a key already requested for
     * that owner. The load runs on a new thread, requests a 52 dp square from Glide and waits up
     * to 8 seconds.
     */
    private void requestMarkerAvatar(LiveLocationPayload participant, String cacheKey) {
        String avatarUrl = resolveParticipantFaceUrl(participant);
        // Skip if the same avatar is already being loaded for this participant
        if (participant == null
                || TextUtils.isEmpty(participant.ownerId)
                || TextUtils.isEmpty(avatarUrl)
                || TextUtils.equals(markerIconRequests.get(participant.ownerId), cacheKey)) {
            return;
        }
        markerIconRequests.put(participant.ownerId, cacheKey);
        new Thread(() -> {
            Bitmap bitmap = null;
            FutureTarget<Bitmap> futureTarget = null;
            try {
                int avatarSize = Common.dp2px(52);
                futureTarget = Glide.with(getApplicationContext())
                        .asBitmap()
                        .load(avatarUrl)
                        .submit(avatarSize, avatarSize);
                // The result is copied before the finally block clears the target, because
                // clearing hands Glide's own bitmap back to its pool.
                bitmap = futureTarget.get(8, TimeUnit.SECONDS).copy(Bitmap.Config.ARGB_8888, false);
            } catch (Exception e) {
                // A timeout or load error leaves the bitmap null, and the marker keeps its
                // initial-letter placeholder.
                L.e(e.getMessage());
            } finally {
                if (futureTarget != null) {
                    Glide.with(getApplicationContext()).clear(futureTarget);
                }
            }
            Bitmap finalBitmap = bitmap;
            runOnUiThread(() -> {
                // Drops the result if the screen is gone or a newer key has replaced this request.
                // A null result still triggers a redraw.
                if (isUiUnavailable() || !TextUtils.equals(markerIconRequests.get(participant.ownerId), cacheKey)) {
                    return;
                }
                if (finalBitmap != null) {
                    markerIconRequests.remove(participant.ownerId);
                    avatarBitmaps.put(cacheKey, finalBitmap);
                }
                lastMarkerSignature = "";
                renderState();
            });
        }).start();
    }

    /**
     * Draws a 166 by 76 dp icon: a 60 dp tall pill card, an avatar ringed in the marker color on
     * one end, the name and a two-line freshness subtitle beside it, and a pin dot under the
     * avatar.
     */
    private BitmapDescriptor buildMarkerDescriptor(LiveLocationPayload participant, Bitmap avatarBitmap, boolean avatarOnRight) {
        int width = Common.dp2px(166);
        int height = Common.dp2px(76);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // With the avatar on the left, the ring spans 30 ± 25 dp and text starts at 64 dp. With it
        // on the right, text runs from 12 to 102 dp and the ring starts at 111 dp.
        int avatarCenterX = Common.dp2px(avatarOnRight ? 136 : 30);
        int avatarCenterY = Common.dp2px(30);
        int avatarRadius = Common.dp2px(23);

        int cardColor = ContextCompat.getColor(this, R.color.surface_card);
        paint.setColor(cardColor);
        // A 30 dp corner radius on a 60 dp tall rectangle gives fully rounded ends.
        canvas.drawRoundRect(new RectF(0, 0, width, Common.dp2px(60)), Common.dp2px(30), Common.dp2px(30), paint);

        paint.setColor(resolveMarkerColor(participant));
        // Drawn 2 dp larger than the avatar so a colored ring shows around it.
        canvas.drawCircle(avatarCenterX, avatarCenterY, avatarRadius + Common.dp2px(2), paint);

        if (avatarBitmap != null) {
            paint.setShader(buildAvatarShader(avatarBitmap, avatarCenterX, avatarCenterY, avatarRadius));
            canvas.drawCircle(avatarCenterX, avatarCenterY, avatarRadius, paint);
            paint.setShader(null);
        } else {
            // Without a bitmap, a filled circle with the name's first character stands in. The 6
            // dp baseline offset roughly centers the 18 dp text.
            paint.setColor(0xFF566373);
            canvas.drawCircle(avatarCenterX, avatarCenterY, avatarRadius, paint);
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(Common.dp2px(18));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(resolveMarkerInitial(participant), avatarCenterX, avatarCenterY + Common.dp2px(6), paint);
        }

        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(ContextCompat.getColor(this, R.color.txt_black));
        paint.setTextSize(Common.dp2px(13));
        paint.setFakeBoldText(true);
        String nameText = isSelf(participant) ? getString(R.string.location_live_me) : resolveMarkerName(participant);
        // resolveMarkerName already caps the name at 7 characters, and this call trims it further
        // to fit 90 dp.
        CharSequence fittedName = TextUtils.ellipsize(nameText, new TextPaint(paint), Common.dp2px(90), TextUtils.TruncateAt.END);
        canvas.drawText(fittedName.toString(), Common.dp2px(avatarOnRight ? 12 : 64), Common.dp2px(23), paint);

        paint.setFakeBoldText(false);
        paint.setTextSize(Common.dp2px(10));
        paint.setColor(ContextCompat.getColor(this, R.color.text_muted));
        // Wraps the freshness text into at most two ellipsized lines, 90 dp wide.
        StaticLayout subtitleLayout = StaticLayout.Builder.obtain(freshness(participant), 0, freshness(participant).length(), new TextPaint(paint), Common.dp2px(90))
                .setMaxLines(2)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setIncludePad(false)
                .build();
        // StaticLayout draws at the canvas origin, so the canvas is translated to the text column
        // and restored afterwards.
        canvas.save();
        canvas.translate(Common.dp2px(avatarOnRight ? 12 : 64), Common.dp2px(31));
        subtitleLayout.draw(canvas);
        canvas.restore();

        // Pin dot under the avatar
        paint.setColor(cardColor);
        // A larger circle in the card color under a smaller colored one makes a bordered dot,
        // which is the point the marker anchor targets.
        canvas.drawCircle(avatarCenterX, Common.dp2px(69), Common.dp2px(7), paint);
        paint.setColor(resolveMarkerColor(participant));
        canvas.drawCircle(avatarCenterX, Common.dp2px(69), Common.dp2px(4), paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Center-crops the source to a square, scales it to the circle's diameter, and offsets the
     * shader so the image fills the circle's bounding box. Example: a 200 by 150 source crops to
     * 150 by 150 starting at x = 25, y = 0.
     */
    private Shader buildAvatarShader(Bitmap source, int centerX, int centerY, int radius) {
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap cropped = Bitmap.createBitmap(source, x, y, size, size);
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, radius * 2, radius * 2, true);
        BitmapShader shader = new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(centerX - radius, centerY - radius);
        shader.setLocalMatrix(matrix);
        return shader;
    }

    /**
     * Ended participants take the color resource, and self and others get different fixed colors.
     * A null entry gets a dark fallback.
     */
    private int resolveMarkerColor(LiveLocationPayload participant) {
        if (participant == null) {
            return 0xFF111111;
        }
        if (isEnded(participant)) {
            return ContextCompat.getColor(this, R.color.location_card_ended);
        }
        return isSelf(participant) ? 0xFF23B87E : 0xFF1687FF;
    }

    private String resolveMarkerName(LiveLocationPayload participant) {
        String name = resolveParticipantName(participant);
        // Example: "Alexandria" becomes "Alexand…".
        return name.length() <= 7 ? name : name.substring(0, 7) + "…";
    }

    private String resolveMarkerInitial(LiveLocationPayload participant) {
        String name = resolveParticipantName(participant);
        return TextUtils.isEmpty(name) ? "" : name.substring(0, 1);
    }

    private void collapseInfoCard(boolean animated) {
        setInfoCollapsed(true, animated);
    }

    private void expandInfoCard(boolean animated) {
        setInfoCollapsed(false, animated);
    }

    /**
     * Does nothing when the state is unchanged. Otherwise it swaps the full card and the peek card
     * and refits the map's bottom margin.
     */
    private void setInfoCollapsed(boolean collapsed, boolean animated) {
        if (infoCollapsed == collapsed) {
            return;
        }
        infoCollapsed = collapsed;
        view.bottomInfoCard.setVisibility(collapsed ? View.GONE : View.VISIBLE);
        view.infoPeekCard.setVisibility(collapsed ? View.VISIBLE : View.GONE);
        updateMapViewport();
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.mapView.onResume();
        // Removing before posting keeps a single refresh chain when resume follows a create that
        // already posted one.
        refreshHandler.removeCallbacks(refreshRunnable);
        refreshHandler.post(refreshRunnable);
    }

    @Override
    protected void onPause() {
        // Stops the refresh loop while the screen is not in the foreground.
        refreshHandler.removeCallbacks(refreshRunnable);
        view.mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set before anything else so in-flight UI-thread callbacks and permission results return
        // early.
        uiDisposed = true;
        refreshHandler.removeCallbacksAndMessages(null);
        // Clearing request keys makes any avatar thread still running fail its stale check when it
        // returns.
        markerIconRequests.clear();
        avatarBitmaps.clear();
        view.mapView.onDestroy();
        super.onDestroy();
    }

    private boolean isUiUnavailable() {
        // Covers both explicit disposal and the platform's finishing and destroyed states. A null
        // binding also counts, since every render goes through it.
        return uiDisposed
                || isFinishing()
                || isDestroyed()
                || view == null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map view keeps its own state and needs the bundle forwarded to restore it in
        // onCreate.
        view.mapView.onSaveInstanceState(outState);
    }

}
