/*
 * Drives MainActivity under Robolectric and checks what the web page would see through the
 * AndroidBridge JavaScript interface. Each test gets a freshly launched activity from launch(). It
 * calls bridge methods through page(), which invokes them reflectively and idles the main looper
 * so posted work runs, then reads the page's last callback with told(). Location tests grant
 * permissions with grant() and drive the shadow LocationManager: enabling providers, seeding
 * last-known fixes built by fix(), pushing simulated fixes and advancing looper time to reach
 * timeouts. Other tests check system-bar colours, the app-settings intent and starting and
 * stopping the keep-alive service.
 */
package com.selnelix.moto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.view.WindowInsetsControllerCompat;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Callback expected for a fix at 31.23, 121.47. Both the fresh-fix test and the
     * cached-fallback test compare against it, so the coordinates passed to fix() there must match
     * these numbers exactly.
     */
    private static final String FIX = "window.__onNativeLocationResult && window.__onNativeLocationResult(31.23, 121.47);";

    /**
     * Set again by launch() before each test, so no activity, WebView or location state carries
     * over between tests.
     */
    private MainActivity activity;
    private WebView webView;
    /**
     * Lets tests switch providers on and off, seed last-known fixes and push simulated locations
     * to whatever listener the activity registered.
     */
    private ShadowLocationManager locations;

    @Before
    public void launch() {
        // Capacitor checks the WebView's version at launch; Robolectric has no WebView package.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        // Must run before the activity is built below, because the version check happens during
        // setup.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs create, start and resume, so the launch-time permission request and the bar
        // colours already exist when a test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This WebView is where the bridge is registered and where each evaluated script is
        // recorded for told().
        webView = activity.getBridge().getWebView();
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /** Calls a method of window.AndroidBridge as the page does, then runs what it posted. */
    private Object page(String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge");
        // Matches by name only and takes the first public method so named, so the arguments must
        // fit its parameters; for example, true is boxed to Boolean and unboxed again by invoke.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                // Runs whatever the bridge method posted, such as the evaluateJavascript call back
                // to the page; without this, told() would still show the previous script.
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        // Reached when no public method has that name, so a misspelled name fails the test instead
        // of passing silently.
        throw new NoSuchMethodException(method);
    }

    /** What the page was told last. */
    private String told() {
        // Holds only the most recent script, since each evaluation replaces the last; tests
        // therefore check right after each step, and it is null when nothing has been evaluated
        // yet.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private void grant(String permission) {
        shadowOf(activity.getApplication()).grantPermissions(permission);
    }

    /**
     * Sets only provider, coordinates and time; time is the value the newest-fix choice compares,
     * so a fix at 1500 beats one at 1000.
     */
    private static Location fix(String provider, double lat, double lng, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        return location;
    }

    @Test
    public void launchInstallsBridgeBarsPermissionsAndWebSettings() {
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidBridge"));
        // The dark colour applied at launch; it is applied again when light bars are switched off.
        int dark = Color.parseColor("#08080D");
        assertEquals(dark, activity.getWindow().getStatusBarColor());
        assertEquals(dark, activity.getWindow().getNavigationBarColor());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 1001 is the location request code; the permission-result test relies on it to tell
        // location results apart from other requests.
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
        assertEquals("com.selnelix.moto:mipmap/ic_launcher", activity.getResources().getResourceName(R.mipmap.ic_launcher));
    }

    @Test
    public void locationPermissionIsAskedForOrAnsweredAtOnce() throws Exception {
        // No permission has been granted at launch, so the bridge answers false.
        assertEquals(false, page("hasLocationPermission"));
        PermissionsRequest atLaunch = shadowOf(activity).getLastRequestedPermission();
        page("requestLocationPermission");
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // A different request object shows that the bridge call issued a new system request rather
        // than leaving the launch request as the latest.
        assertNotSame(atLaunch, asked);
        assertEquals(1001, asked.requestCode);

        // Coarse location alone is enough for hasLocationPermission to turn true.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(true, page("hasLocationPermission"));
        // With permission already held, the page is answered at once through its callback instead
        // of through a new system prompt.
        page("requestLocationPermission");
        assertEquals("window.__onNativeLocationPermissionResult && window.__onNativeLocationPermissionResult(true, true);", told());
    }

    @Test
    public void permissionResultReachesPageOnlyForLocationRequest() {
        ShadowApplicationPackageManager pm = Shadow.extract(activity.getPackageManager());
        // Sets the coarse-location rationale flag before the denied result below, whose expected
        // callback is (false, true).
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        // Code 1002 is not the location code, so the page must hear nothing and told() stays null.
        activity.onRequestPermissionsResult(1002, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(told());

        int denied = PackageManager.PERMISSION_DENIED;
        // Both permissions denied makes the first callback argument false.
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{denied, denied});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__onNativeLocationPermissionResult && window.__onNativeLocationPermissionResult(false, true);", told());
    }

    @Test
    public void freshFixReachesPage() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // Enabling GPS gives the request a provider, so it waits for a fix instead of failing with
        // provider_disabled.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        page("requestFreshLocation");
        // The simulated fix reaches the activity's listener; the idle below lets the resulting
        // page callback run.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.23, 121.47, 1000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FIX, told());
    }

    @Test
    public void freshFixFailsWithoutPermissionOrProvider() throws Exception {
        // Without any permission the request fails at once with permission_denied, before
        // providers are considered.
        page("requestFreshLocation");
        assertEquals("window.__onNativeLocationError && window.__onNativeLocationError('permission_denied');", told());

        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // With every one of these three providers off, the request fails with provider_disabled
        // even though permission is held.
        for (String provider : new String[]{LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            locations.setProviderEnabled(provider, false);
        }
        page("requestFreshLocation");
        assertEquals("window.__onNativeLocationError && window.__onNativeLocationError('provider_disabled');", told());
    }

    @Test
    public void timeoutTellsPageOnceAndFallsBackToCachedFix() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        page("requestFreshLocation");
        // Advancing the clock 5 seconds with no fix must be enough to fire the timeout.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // With no cached fix to fall back on, the page receives the timeout error.
        assertEquals("window.__onNativeLocationError && window.__onNativeLocationError('timeout');", told());

        // The network fix at time 2000 is now the cached fix, so the next timeout delivers it as
        // FIX instead of an error.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 31.23, 121.47, 2000));
        page("requestFreshLocation");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(FIX, told());
        // Records a marker script so that any later evaluation would replace it as the last one.
        webView.evaluateJavascript("marker", null);
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 1, 2, 3000));
        shadowOf(Looper.getMainLooper()).idle();
        // The marker still being last shows that the GPS fix arriving after the timeout never
        // reached the page.
        assertEquals("marker", told());
    }

    @Test
    public void cachedFixIsNewestAcrossProviders() throws Exception {
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 31.23, 121.47, 1500));
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 10, 20, 1000));
        // Before any location permission is granted, cached fixes are not read and the result is
        // empty.
        assertEquals("", page("getNativeLocation"));
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The result is "lat,lng" of the newest cached fix: GPS at time 1500 is newer than network
        // at 1000, so its coordinates win.
        assertEquals("31.23,121.47", page("getNativeLocation"));
    }

    @Test
    public void openAppSettingsShowsThisAppsDetails() throws Exception {
        page("openAppSettings");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The data URI names the app's own package, so Settings opens this app's details page.
        assertEquals(Uri.parse("package:com.selnelix.moto"), started.getData());
    }

    @Test
    public void lightBarsSurviveFocusAndTurnDarkAgain() throws Exception {
        page("setLightStatusBar", true);
        // A focus change after choosing light bars must keep the light colours rather than
        // restoring the dark ones.
        activity.onWindowFocusChanged(true);
        int light = Color.parseColor("#FAF9F8");
        assertEquals(light, activity.getWindow().getStatusBarColor());
        assertEquals(light, activity.getWindow().getNavigationBarColor());
        // A new controller over the same window reads the appearance flags that are currently set.
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
        assertTrue(controller.isAppearanceLightStatusBars());
        assertTrue(controller.isAppearanceLightNavigationBars());

        // Turning light bars off restores the dark colour and clears the light status-bar flag.
        page("setLightStatusBar", false);
        assertEquals(Color.parseColor("#08080D"), activity.getWindow().getStatusBarColor());
        assertFalse(controller.isAppearanceLightStatusBars());
    }

    @Test
    public void voiceKeepAliveStartsAndStopsService() throws Exception {
        // The label reaches the service unchanged, spaces included; the service test shows it
        // trimmed in the title.
        page("setVoiceKeepAlive", true, "  Team A ");
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(VoiceKeepAliveService.class.getName(), started.getComponent().getClassName());
        assertEquals("  Team A ", started.getStringExtra(VoiceKeepAliveService.EXTRA_LABEL));

        // Passing false with a null label stops the service.
        page("setVoiceKeepAlive", false, null);
        assertEquals(VoiceKeepAliveService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }
}
