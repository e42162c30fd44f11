package io.openim.android.ouicore.widget;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.os.CancellationSignal;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BasicActivity;
import io.openim.android.ouicore.databinding.ActivityAmapLocationBinding;
import io.openim.android.ouicore.entity.LocationAddress;
import io.openim.android.ouicore.utils.AMapReverseGeocodeHelper;

/**
 * Picks a place to send or share. The device position is taken from the platform location
 * service and its address from the reverse geocoder; the user may instead type coordinates
 * ("latitude, longitude") and may name the place. No map is drawn: the map SDK is not part of
 * this build, so the area above the sheet shows the position and its status.
 * <p>
 * Extra "action": "location" (send a location message) or "pick_only" (choose a point for a
 * custom live share). The result, with RESULT_OK, is a Bundle under "result" holding latitude,
 * longitude, description (the address) and title (the place name).
 */
public class AMapLocationActivity extends BasicActivity<ActivityAmapLocationBinding> {
    public static final String EXTRA_ACTION = "action";
    public static final String ACTION_LOCATION = "location";
    public static final String ACTION_PICK_ONLY = "pick_only";
    public static final String EXTRA_RESULT = "result";

    private static final long FIX_TIMEOUT_MS = 15_000L;
    /**
     * A last known position younger than this is used as it is, without asking for a new one.
     */
    private static final long FRESH_FIX_MS = 2 * 60_000L;
    private static final Pattern COORDINATES =
        Pattern.compile("^\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*[,，\\s]\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*$");
    private static final String[] PERMISSIONS = new String[]{
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private enum Status { PERMISSION, LOCATING, FAILED, READY }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable fixTimeout = this::onFixTimeout;
    private final ActivityResultLauncher<String[]> permissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                if (hasPermission()) {
                    locate();
                } else {
                    permissionDenied = true;
                    status = Status.PERMISSION;
                    render();
                }
            });

    private boolean pickOnly;
    private Status status = Status.LOCATING;
    private boolean permissionDenied;
    private CancellationSignal fixSignal;
    /**
     * The device position, and the typed one (which wins while the input holds coordinates).
     */
    private Location fix;
    private double[] typedPoint;
    /**
     * Address of the current point; addressKey says which point it belongs to.
     */
    private String address;
    private String addressKey;
    private boolean addressPending;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewBinding(ActivityAmapLocationBinding.inflate(getLayoutInflater()));
        pickOnly = ACTION_PICK_ONLY.equals(getIntent().getStringExtra(EXTRA_ACTION));

        view.title.setText(R.string.location);
        view.locationAction.setText(pickOnly ? R.string.sure : R.string.send_location);
        view.back.getRoot().setContentDescription(getString(R.string.location_back));
        view.back.getRoot().setOnClickListener(v -> finish());
        view.locationRetry.setOnClickListener(v -> {
            if (status == Status.PERMISSION && permissionDenied) {
                openAppSettings();
            } else {
                start();
            }
        });
        view.locationManual.setOnClickListener(v -> focusInput());
        view.searchClear.setOnClickListener(v -> view.searchInput.setText(""));
        view.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onInputChanged(s.toString());
            }
        });
        view.locationAction.setOnClickListener(v -> deliver());
        render();
        start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the settings screen with the permission now granted.
        if (status == Status.PERMISSION && hasPermission()) locate();
    }

    @Override
    protected void onDestroy() {
        cancelFix();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void start() {
        if (hasPermission()) {
            locate();
        } else {
            status = Status.PERMISSION;
            render();
            permissionLauncher.launch(PERMISSIONS);
        }
    }

    private boolean hasPermission() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the freshest last known position at once, then asks for a current one unless that
     * position is recent enough.
     */
    @SuppressWarnings("MissingPermission")
    private void locate() {
        cancelFix();
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            failed();
            return;
        }
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) best = last;
            }
        } catch (SecurityException e) {
            status = Status.PERMISSION;
            render();
            return;
        }
        if (best != null) {
            applyFix(best);
            if (System.currentTimeMillis() - best.getTime() < FRESH_FIX_MS) return;
        }
        String provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            ? LocationManager.NETWORK_PROVIDER
            : manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            ? LocationManager.GPS_PROVIDER : null;
        if (provider == null) {
            if (fix == null) failed();
            return;
        }
        if (fix == null) {
            status = Status.LOCATING;
            render();
        }
        CancellationSignal signal = new CancellationSignal();
        fixSignal = signal;
        try {
            LocationManagerCompat.getCurrentLocation(manager, provider, signal,
                ContextCompat.getMainExecutor(this), location -> {
                    if (signal != fixSignal) return;
                    main.removeCallbacks(fixTimeout);
                    fixSignal = null;
                    if (location != null) {
                        applyFix(location);
                    } else if (fix == null) {
                        failed();
                    }
                });
            main.postDelayed(fixTimeout, FIX_TIMEOUT_MS);
        } catch (SecurityException | IllegalArgumentException e) {
            fixSignal = null;
            if (fix == null) failed();
        }
    }

    private void onFixTimeout() {
        cancelFix();
        if (fix == null) failed();
    }

    private void cancelFix() {
        main.removeCallbacks(fixTimeout);
        if (fixSignal != null) {
            fixSignal.cancel();
            fixSignal = null;
        }
    }

    private void failed() {
        status = Status.FAILED;
        render();
    }

    private void applyFix(Location location) {
        fix = location;
        status = Status.READY;
        if (typedPoint == null) resolveAddress(location.getLatitude(), location.getLongitude());
        render();
    }

    /**
     * Coordinates in the input choose that point; other text names the place.
     */
    private void onInputChanged(String text) {
        double[] parsed = parseCoordinates(text);
        boolean changed = !samePoint(parsed, typedPoint);
        typedPoint = parsed;
        if (changed) {
            double[] point = currentPoint();
            if (point != null) resolveAddress(point[0], point[1]);
        }
        if (typedPoint != null) status = Status.READY;
        else if (fix == null && status == Status.READY) status = Status.FAILED;
        render();
    }

    @Nullable
    static double[] parseCoordinates(@Nullable String text) {
        if (text == null) return null;
        Matcher matcher = COORDINATES.matcher(text);
        if (!matcher.matches()) return null;
        try {
            double latitude = Double.parseDouble(matcher.group(1));
            double longitude = Double.parseDouble(matcher.group(2));
            if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) return null;
            return new double[]{latitude, longitude};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean samePoint(@Nullable double[] a, @Nullable double[] b) {
        if (a == null || b == null) return a == b;
        return a[0] == b[0] && a[1] == b[1];
    }

    @Nullable
    private double[] currentPoint() {
        if (typedPoint != null) return typedPoint;
        if (fix != null) return new double[]{fix.getLatitude(), fix.getLongitude()};
        return null;
    }

    private void resolveAddress(double latitude, double longitude) {
        String key = AMapReverseGeocodeHelper.buildCacheKey(latitude, longitude);
        if (key.equals(addressKey) && (address != null || addressPending)) return;
        addressKey = key;
        address = null;
        if (!AMapReverseGeocodeHelper.hasWebKey()) {
            addressPending = false;
            return;
        }
        addressPending = true;
        AMapReverseGeocodeHelper.resolveAsync(latitude, longitude, resolved -> {
            if (isFinishing() || isDestroyed() || !key.equals(addressKey)) return;
            addressPending = false;
            address = TextUtils.isEmpty(resolved) ? null : resolved;
            render();
        });
    }

    /**
     * The typed text when it is a name (not coordinates).
     */
    @Nullable
    private String typedName() {
        String text = view.searchInput.getText() == null ? "" : view.searchInput.getText().toString().trim();
        return text.isEmpty() || typedPoint != null ? null : text;
    }

    /**
     * The typed name, else the address, else "My location" for the device position or the
     * coordinates for a typed point.
     */
    private String placeTitle(@Nullable String name, double[] point) {
        if (!TextUtils.isEmpty(name)) return name;
        if (!TextUtils.isEmpty(address)) return address;
        return typedPoint != null ? formatPoint(point) : getString(R.string.my_location);
    }

    private static String formatPoint(double[] point) {
        return String.format(Locale.US, "%.6f, %.6f", point[0], point[1]);
    }

    private void render() {
        double[] point = currentPoint();
        boolean ready = point != null;
        boolean showStatus = !ready || status != Status.READY;
        view.locationPlaceholder.setVisibility(showStatus ? View.VISIBLE : View.GONE);
        view.centerTarget.setAlpha(ready ? 1f : 0.35f);
        view.locationProgress.setVisibility(status == Status.LOCATING ? View.VISIBLE : View.GONE);
        switch (status) {
            case PERMISSION:
                view.locationStatusTitle.setText(R.string.location_entry_permission);
                view.locationStatusDetail.setText(R.string.location_entry_failure_hint);
                view.locationRetry.setText(permissionDenied
                    ? R.string.location_entry_settings : R.string.location_entry_retry);
                view.locationRetry.setVisibility(View.VISIBLE);
                break;
            case FAILED:
                view.locationStatusTitle.setText(R.string.location_entry_failed);
                view.locationStatusDetail.setText(R.string.location_entry_failure_hint);
                view.locationRetry.setText(R.string.location_entry_retry);
                view.locationRetry.setVisibility(View.VISIBLE);
                break;
            case LOCATING:
            default:
                view.locationStatusTitle.setText(R.string.location_entry_locating);
                view.locationStatusDetail.setText(R.string.location_entry_hint);
                view.locationRetry.setVisibility(View.GONE);
                break;
        }

        String name = typedName();
        if (ready) {
            String title = placeTitle(name, point);
            view.selectionTitle.setText(title);
            String coordinates = formatPoint(point);
            String detail;
            if (addressPending) {
                detail = getString(R.string.location_address_fetching);
            } else if (!TextUtils.isEmpty(address) && !TextUtils.equals(address, title)) {
                detail = address + "\n" + coordinates;
            } else {
                detail = TextUtils.equals(coordinates, title) ? "" : coordinates;
            }
            view.selectionCoordinate.setText(detail);
            view.selectionCoordinate.setVisibility(detail.isEmpty() ? View.GONE : View.VISIBLE);
            view.selectedCheck.setVisibility(View.VISIBLE);
        } else {
            view.selectionTitle.setText(status == Status.LOCATING
                ? R.string.location_entry_locating : R.string.location_entry_failed);
            view.selectionCoordinate.setText(R.string.location_entry_hint);
            view.selectionCoordinate.setVisibility(View.VISIBLE);
            view.selectedCheck.setVisibility(View.INVISIBLE);
        }
        Editable text = view.searchInput.getText();
        view.searchClear.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        view.locationAction.setEnabled(ready);
        view.locationAction.setAlpha(ready ? 1f : 0.6f);
    }

    private void deliver() {
        double[] point = currentPoint();
        if (point == null) {
            AppNotice.makeText(this, R.string.location_entry_failed, android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        String name = typedName();
        // Only a resolved address goes out as one, else the typed name; never bare coordinates.
        String description = LocationAddress.isResolved(address) ? address
            : TextUtils.isEmpty(name) ? "" : name;
        String title = placeTitle(name, point);
        Bundle result = new Bundle();
        result.putDouble("latitude", point[0]);
        result.putDouble("longitude", point[1]);
        result.putString("description", description);
        result.putString("title", title);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, result));
        finish();
    }

    private void focusInput() {
        view.searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view.searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    private void openAppSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null)));
        } catch (Exception ignored) {
            start();
        }
    }
}
