/*
 * Hosts the Capacitor web app and gives its JavaScript an AndroidBridge object for location,
 * permissions, app settings, status-bar styling and the voice keep-alive service. Calls from the
 * page arrive on a WebView background thread and mostly move to the UI thread. Answers go back
 * asynchronously through evalJs, which calls optional window.__onNative* callbacks only if the
 * page has defined them. A fresh-location request races every enabled provider against a
 * five-second timer, and a shared resolved flag lets the page hear at most one success or error.
 * Cached last-known fixes act as the fallback.
 */
package com.selnelix.moto;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends BridgeActivity {
    /**
     * Request code that ties the location prompt to onRequestPermissionsResult; results for any
     * other code, such as the 1002 notification prompt, never reach the page.
     */
    private static final int REQ_LOCATION_PERMISSION = 1001;
    /**
     * Upper bound for a fresh fix: after 5000 ms the timeout runnable cancels any outstanding
     * requests and falls back to the newest cached location.
     */
    private static final long LOCATION_TIMEOUT_MS = 5000L;
    /**
     * Used only to schedule and cancel the location timeout on the main looper, which is the same
     * thread that delivers the provider callbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last bar style applied. It stays false (dark bars) until the page calls setLightStatusBar,
     * and it is reused whenever the window regains focus.
     */
    private boolean currentLightStatusBar = false;

    /**
     * Stores the choice, paints the status and navigation bars the same color and flips their icon
     * contrast to match; it touches the window, so it must run on the UI thread.
     */
    private void applySystemBars(boolean lightStatusBar) {
        currentLightStatusBar = lightStatusBar;
        // Keeps the web content laid out inside the system bars, so the solid bar colors are never
        // drawn over the page.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        int barColor = Color.parseColor(lightStatusBar ? "#FAF9F8" : "#08080D");
        getWindow().setStatusBarColor(barColor);
        getWindow().setNavigationBarColor(barColor);

        WindowInsetsControllerCompat controller =
            new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // A light appearance makes the system draw dark icons, which stay readable on the
        // near-white bar; false gives light icons on the dark color.
        controller.setAppearanceLightStatusBars(lightStatusBar);
        controller.setAppearanceLightNavigationBars(lightStatusBar);
    }

    /**
     * True if either fine or coarse access is granted, so users who allowed only approximate
     * location count as permitted everywhere this check is used.
     */
    private boolean hasAnyLocationPermission() {
        boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return fine || coarse;
    }

    /**
     * Posts to the UI thread because evaluateJavascript must run there, while many callers are
     * bridge threads. The script is dropped if the activity is finishing or destroyed or the
     * WebView is gone, and no result is read back.
     */
    private void evalJs(String js) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed() || bridge == null || bridge.getWebView() == null) return;
            bridge.getWebView().evaluateJavascript(js, null);
        });
    }

    /**
     * Unlike hasAnyLocationPermission, this issues a request unless both permissions are held, so
     * a user who granted only coarse access is asked again. The answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestLocationPermissionsIfNeeded() {
        boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (fine && coarse) return;
        ActivityCompat.requestPermissions(
            this,
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
            REQ_LOCATION_PERMISSION
        );
    }

    private void notifyLocationSuccess(Location location) {
        // Coordinates are joined in as Java doubles: latitude 31.23 and longitude 121.47 give
        // __onNativeLocationResult(31.23, 121.47). The leading guard turns the call into a no-op
        // when the page has no such callback.
        evalJs("window.__onNativeLocationResult && window.__onNativeLocationResult(" + location.getLatitude() + ", " + location.getLongitude() + ");");
    }

    /**
     * Returns the newest cached fix across providers, or null when permission is missing or no
     * provider has one; it never asks the hardware for a new fix.
     */
    private Location getBestLastKnownLocation(LocationManager lm) {
        if (lm == null || !hasAnyLocationPermission()) return null;
        // Order matters only for ties. A provider this device does not know throws
        // IllegalArgumentException, which is swallowed so the loop goes on.
        String[] providers = new String[]{LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        Location best = null;
        for (String provider : providers) {
            try {
                Location loc = lm.getLastKnownLocation(provider);
                if (loc == null) continue;
                // Only a strictly newer fix replaces the current best: a GPS fix with time 1000
                // loses to a network fix with time 1500, and on equal times the earlier provider
                // in the list is kept.
                if (best == null || loc.getTime() > best.getTime()) best = loc;
            } catch (SecurityException | IllegalArgumentException ignored) {}
        }
        return best;
    }

    private void notifyLocationError(String reason) {
        // Every caller passes a fixed token (permission_denied, no_location_manager,
        // provider_disabled, timeout, unavailable), and the token is placed between single quotes
        // in the script.
        evalJs("window.__onNativeLocationError && window.__onNativeLocationError('" + reason + "');");
    }

    /**
     * Runs entirely on the UI thread. It checks permission and the location manager, then collects
     * the enabled providers and queries all of them at once, and the page gets at most one
     * outcome.
     */
    private void startFreshLocationRequest() {
        runOnUiThread(() -> {
            if (!hasAnyLocationPermission()) {
                notifyLocationError("permission_denied");
                return;
            }
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (lm == null) {
                notifyLocationError("no_location_manager");
                return;
            }
            // Candidates are providers the device lists and that are currently enabled, kept in
            // fused, network, GPS order. The contains check short-circuits, so a constant the
            // device lacks never reaches isProviderEnabled.
            List<String> providerList = lm.getAllProviders();
            List<String> candidates = new ArrayList<>();
            String[] preferred = new String[]{LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
            for (String provider : preferred) {
                try {
                    if (providerList.contains(provider) && lm.isProviderEnabled(provider)) candidates.add(provider);
                } catch (IllegalArgumentException | SecurityException ignored) {}
            }
            // When location is switched off or every provider is disabled, the page is told at
            // once instead of waiting for the timeout.
            if (candidates.isEmpty()) {
                notifyLocationError("provider_disabled");
                return;
            }

            // Shared by the timeout and every provider callback. Whichever wins
            // compareAndSet(false, true) reports, and everything that arrives later does nothing.
            AtomicBoolean resolved = new AtomicBoolean(false);
            // These lists let the winner cancel or unregister the remaining requests. Only one of
            // them gets filled, depending on which API-level branch runs.
            List<CancellationSignal> signals = new ArrayList<>();
            List<LocationListener> listeners = new ArrayList<>();

            // 5 秒超时：回退到最近一次已知位置
            Runnable timeoutRunnable = () -> {
                // Cancels every pending one-shot request and removes every listener, then reports
                // the newest cached fix if there is one, and timeout otherwise.
                if (resolved.compareAndSet(false, true)) {
                    for (CancellationSignal s : signals) {
                        try { s.cancel(); } catch (Exception ignored) {}
                    }
                    for (LocationListener l : listeners) {
                        try { lm.removeUpdates(l); } catch (Exception ignored) {}
                    }
                    Location lastKnown = getBestLastKnownLocation(lm);
                    if (lastKnown != null) notifyLocationSuccess(lastKnown);
                    else notifyLocationError("timeout");
                }
            };
            // Posted before any request is made, so providers that never answer cannot leave the
            // page waiting longer than five seconds.
            mainHandler.postDelayed(timeoutRunnable, LOCATION_TIMEOUT_MS);

            // Android 11 and later use one-shot getCurrentLocation calls; older versions register
            // continuous listeners and remove them after the first update.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Counts providers that have not finished yet. Each null answer or rejected
                // request decrements it: with two candidates that both answer null, it goes 2 to 1
                // to 0 and the fallback runs.
                AtomicInteger remaining = new AtomicInteger(candidates.size());
                for (String provider : candidates) {
                    CancellationSignal signal = new CancellationSignal();
                    signals.add(signal);
                    try {
                        lm.getCurrentLocation(provider, signal, getMainExecutor(), location -> {
                            // The first non-null fix wins: it stops the timer and cancels the
                            // sibling requests before it reports.
                            if (location != null) {
                                if (resolved.compareAndSet(false, true)) {
                                    mainHandler.removeCallbacks(timeoutRunnable);
                                    for (CancellationSignal s : signals) {
                                        try { s.cancel(); } catch (Exception ignored) {}
                                    }
                                    notifyLocationSuccess(location);
                                }
                                return;
                            }
                            // Only the last provider to come back empty settles the request, using
                            // a cached fix if one exists and reporting unavailable otherwise.
                            if (remaining.decrementAndGet() == 0) {
                                if (resolved.compareAndSet(false, true)) {
                                    mainHandler.removeCallbacks(timeoutRunnable);
                                    Location lastKnown = getBestLastKnownLocation(lm);
                                    if (lastKnown != null) notifyLocationSuccess(lastKnown);
                                    else notifyLocationError("unavailable");
                                }
                            }
                        });
                    } catch (SecurityException | IllegalArgumentException ignored) {
                        // A provider that rejects the request counts as finished. If it was the
                        // last one pending, unavailable is reported directly, without trying a
                        // cached fix.
                        if (remaining.decrementAndGet() == 0) {
                            if (resolved.compareAndSet(false, true)) {
                                mainHandler.removeCallbacks(timeoutRunnable);
                                notifyLocationError("unavailable");
                            }
                        }
                    }
                }
            } else {
                // Counts listeners the system accepted. Zero means nothing can ever call back, so
                // the error is reported at once rather than after the timeout.
                AtomicInteger registered = new AtomicInteger(0);
                for (String provider : candidates) {
                    LocationListener listener = new LocationListener() {
                        @Override public void onLocationChanged(Location location) {
                            // The first update from any provider wins, and every listener, this
                            // one included, is removed so no more updates arrive after the report.
                            if (resolved.compareAndSet(false, true)) {
                                mainHandler.removeCallbacks(timeoutRunnable);
                                for (LocationListener l : listeners) {
                                    try { lm.removeUpdates(l); } catch (Exception ignored) {}
                                }
                                notifyLocationSuccess(location);
                            }
                        }
                        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                        @Override public void onProviderEnabled(String provider) {}
                        @Override public void onProviderDisabled(String provider) {}
                    };
                    listeners.add(listener);
                    try {
                        // Zero interval and zero distance ask for updates as soon as any are
                        // available. They are delivered on the main looper, the same thread as the
                        // timeout.
                        lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
                        registered.incrementAndGet();
                    } catch (SecurityException | IllegalArgumentException ignored) {}
                }
                // Once at least one registration succeeded, the outcome is left to the first
                // update or to the timeout.
                if (registered.get() == 0 && resolved.compareAndSet(false, true)) {
                    mainHandler.removeCallbacks(timeoutRunnable);
                    notifyLocationError("unavailable");
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_LOCATION_PERMISSION) {
            boolean granted = hasAnyLocationPermission();
            boolean shouldExplain =
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            evalJs("window.__onNativeLocationPermissionResult && window.__onNativeLocationPermissionResult(" + granted + ", " + shouldExplain + ");");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Apply system bar colors on launch
        applySystemBars(currentLightStatusBar);
        // Location permission is requested at launch, whatever the page does; the page learns the
        // answer through onRequestPermissionsResult.
        requestLocationPermissionsIfNeeded();

        // Without a bridge or WebView, neither the settings change nor the JavaScript interface is
        // installed, so the page has no AndroidBridge.
        if (bridge != null && bridge.getWebView() != null) {
            WebSettings settings = bridge.getWebView().getSettings();
            // 允许图片、音视频等被动混合内容加载，脚本等主动内容仍需 HTTPS
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Exposes these methods as window.AndroidBridge. They run on a WebView background
            // thread, which is why the methods that touch the window, permissions or activities
            // move to the UI thread.
            bridge.getWebView().addJavascriptInterface(new Object() {
                @JavascriptInterface
                public boolean hasLocationPermission() {
                    return hasAnyLocationPermission();
                }

                @JavascriptInterface
                public void requestLocationPermission() {
                    runOnUiThread(() -> {
                        // When access is already allowed, the page is answered at once with (true,
                        // true) instead of through a system prompt.
                        if (hasAnyLocationPermission()) {
                            evalJs("window.__onNativeLocationPermissionResult && window.__onNativeLocationPermissionResult(true, true);");
                        } else {
                            requestLocationPermissionsIfNeeded();
                        }
                    });
                }

                @JavascriptInterface
                public void requestFreshLocation() {
                    // No UI-thread hop is needed here, because startFreshLocationRequest moves
                    // itself onto the UI thread.
                    startFreshLocationRequest();
                }

                @JavascriptInterface
                public void openAppSettings() {
                    runOnUiThread(() -> {
                        // Opens this app's own details page in system settings, identified by a
                        // package URI built from getPackageName.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    });
                }

                @JavascriptInterface
                public String getNativeLocation() {
                    // Synchronous and reads only cached data. It returns "lat,lng", such as
                    // "31.23,121.47", or an empty string when permission, the manager or any
                    // cached fix is missing.
                    if (!hasAnyLocationPermission()) return "";
                    LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                    if (lm == null) return "";
                    Location best = getBestLastKnownLocation(lm);
                    if (best != null) {
                        return best.getLatitude() + "," + best.getLongitude();
                    }
                    return "";
                }

                /**
                 * 状态栏控制，由前端调用
                 */
                @JavascriptInterface
                public void setLightStatusBar(boolean isLight) {
                    // Moved to the UI thread; the choice is kept in currentLightStatusBar, so
                    // focus changes reapply it.
                    runOnUiThread(() -> applySystemBars(isLight));
                }

                /**
                 * 开启或停止语音保活前台服务（含 PARTIAL_WAKE_LOCK），
                 * 锁屏后台保持语音。传 active=false 停止服务并释放唤醒锁。
                 */
                @JavascriptInterface
                public void setVoiceKeepAlive(boolean active, String label) {
                    runOnUiThread(() -> {
                        // On Android 13 and later the notification permission is requested, but
                        // the service start below does not wait for the answer, and request code
                        // 1002 gets no handling in onRequestPermissionsResult.
                        if (active && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1002);
                            }
                        }
                        Intent intent = new Intent(MainActivity.this, VoiceKeepAliveService.class);
                        // Starting the service again while it runs just sends it a new label.
                        // Stopping it triggers its onDestroy, which releases the wake lock.
                        if (active) {
                            intent.putExtra(VoiceKeepAliveService.EXTRA_LABEL, label);
                            ContextCompat.startForegroundService(MainActivity.this, intent);
                        } else {
                            stopService(intent);
                        }
                    });
                }
            }, "AndroidBridge");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-apply system bars when the window regains focus
        if (hasFocus) {
            // Uses the stored choice, so a light style picked by the page survives focus changes
            // instead of going back to the launch default.
            applySystemBars(currentLightStatusBar);
        }
    }
}
