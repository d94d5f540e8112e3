/*
 * Drives MainActivity under Robolectric and checks what its WebView loads, along with its splash,
 * connection-recovery back-off, saved portal URL, downloads, notification links, permissions,
 * notification channel and teardown. Each test calls launch, which fills the controller, activity
 * and view fields that the helpers share, or launchPastSplash when it must first idle through the
 * splash. Instead of making real loads, the helpers call the activity's WebViewClient directly
 * with proxied requests. They then advance the main looper by exact millisecond amounts, so each
 * timed retry can be pinned to a narrow window. The preferences belong to the application, so they
 * carry over when a test destroys and relaunches the activity.
 */
package co.fenlario.people;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every expected URL in the assertions is built from this base, so it has to equal the portal
     * address the activity loads.
     */
    private static final String PORTAL = "https://portal.workplacehub.example/";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView view;

    /**
     * Runs before each test, so a WebView provider package is set before any activity builds its
     * WebView.
     */
    @Before public void installWebViewProvider() {
        PortalStart.installWebViewProvider();
    }

    private void launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so its first loadUrl has
        // already run; idling the main looper afterwards runs any work it posted.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        view = activity.getBridge().getWebView();
        ShadowLooper.idleMainLooper();
    }

    private void launchPastSplash() {
        launch(null);
        // 3300 ms is well past the splash, which splashFadesOutAfterItsTimer shows gone by 1700
        // ms, so later shown() lookups never match splash text.
        idle(3300);
    }

    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Same preferences file the activity writes; it is read through the application, so values
     * survive controller.destroy() and a relaunch within one test.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("fenlario_people_runtime", Context.MODE_PRIVATE);
    }

    private String loaded() {
        return shadowOf(view).getLastLoadedUrl();
    }

    private WebViewClient client() {
        return shadowOf(view).getWebViewClient();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers getUrl with the parsed url and any other call with mainFrame, so
        // isForMainFrame reports the flag; only getUrl and boolean-returning methods get a usable
        // answer.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    private void failMainFrame(String url) {
        // Simulates a failed main-frame load of url; the error argument passed is null.
        client().onReceivedError(view, request(url, true), null);
    }

    /**
     * Fires started and then finished, in the order of a real load; the tests rely on this to end
     * the fresh-shell cache mode and to clear the reconnect banner.
     */
    private void pageLoads(String url) {
        client().onPageStarted(view, url, null);
        client().onPageFinished(view, url);
    }

    /** The text view showing text under the activity's content, or null when none does. */
    private TextView shown(String text) {
        return find(activity.findViewById(android.R.id.content), text);
    }

    private static TextView find(View root, String text) {
        // contentEquals compares as CharSequence, so styled text matches as well; a match on the
        // root ends the search there.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (!(root instanceof ViewGroup)) return null;
        // Depth-first over the children in index order, returning the first match found.
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Asserts that nothing is loaded until delay ms have passed, and then url, with a frame of slack. */
    private void retriesAfter(long delay, String url) {
        // Loading about:blank sets a baseline, so any retry shows up as a change in the last
        // loaded URL.
        view.loadUrl("about:blank");
        // Example: for delay 900 this idles 880 ms and expects no retry yet, then 40 more to reach
        // 920 ms, by which point url must be loaded; the 20 ms on each side is the slack.
        idle(delay - 20);
        assertEquals("about:blank", loaded());
        idle(40);
        assertEquals(url, loaded());
    }

    @Test public void launchLoadsPortalWithPlugin() {
        launch(null);
        assertNotNull(activity.getBridge().getPlugin("AppControls"));
        // First launch of a build appends app_build=1 and fresh_shell=1; the build number here is
        // 1.
        assertEquals(PORTAL + "?app_build=1&fresh_shell=1", loaded());
        assertEquals(100, view.getSettings().getTextZoom());
    }

    @Test public void splashFadesOutAfterItsTimer() {
        launch(null);
        String wordmark = "W O R K P L A C E   H U B";
        assertNotNull(shown(wordmark));
        // Still shown at 1300 ms and gone by 1700 ms, so the fade ends somewhere in that window.
        idle(1300);
        assertNotNull(shown(wordmark));
        idle(400);
        assertNull(shown(wordmark));
    }

    @Test public void freshWebShellLoadsOncePerBuild() {
        // The saved URL already has a query, so the extra parameters are joined with & rather than
        // ?.
        prefs().edit().putString("last_portal_url", PORTAL + "people?tab=2").commit();
        launch(null);
        assertEquals(PORTAL + "people?tab=2&app_build=1&fresh_shell=1", loaded());
        // While the fresh shell loads, the cache is bypassed and the build is recorded as
        // refreshed; a finished page load restores default caching.
        assertEquals(WebSettings.LOAD_NO_CACHE, view.getSettings().getCacheMode());
        assertEquals(1, prefs().getLong("refreshed_web_shell_build", 0));
        pageLoads(loaded());
        assertEquals(WebSettings.LOAD_DEFAULT, view.getSettings().getCacheMode());

        // Relaunching the same build finds the build already recorded and expects the bare PORTAL
        // URL, with no extra query.
        controller.destroy();
        launch(null);
        assertEquals(PORTAL, loaded());
    }

    @Test public void connectionRecoveryRetriesWithBackOff() {
        launchPastSplash();
        // A 404 on the main frame and a network error on a subresource both leave the banner
        // hidden; only the 502 below starts recovery.
        client().onReceivedHttpError(view, request(PORTAL, true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        client().onReceivedError(view, request(PORTAL + "app.js", false), null);
        assertNull(shown("Reconnecting your workspace"));

        client().onReceivedHttpError(view, request(PORTAL + "people", true), new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));
        // An HTTP error shows this text, while the network failures below show "Reconnecting to
        // your workspace…".
        assertNotNull(shown("Workplace Hub is reconnecting…"));
        retriesAfter(900, PORTAL + "people");
        // Delays after the first 900 ms retry: 1800, 3500, 6500, then 10000 for each later
        // failure.
        for (long delay : new long[] {1800, 3500, 6500, 10000, 10000}) {
            failMainFrame(PORTAL + "people");
            assertNotNull(shown("Reconnecting to your workspace…"));
            retriesAfter(delay, PORTAL + "people");
        }

        // A finished non-portal page keeps the banner; only a portal page clears it, and the next
        // failure restarts the back-off at 900 ms.
        pageLoads("https://elsewhere.example/");
        idle(300);
        assertNotNull(shown("Reconnecting your workspace"));
        pageLoads(PORTAL + "people");
        idle(300);
        assertNull(shown("Reconnecting your workspace"));
        failMainFrame(PORTAL + "people");
        retriesAfter(900, PORTAL + "people");
    }

    @Test public void tryAgainLoadsAtOnceAndRestartsBackOff() {
        launchPastSplash();
        failMainFrame(PORTAL + "people");
        view.loadUrl("about:blank");
        assertTrue(shown("Try again").performClick());
        assertEquals(PORTAL + "people", loaded());
        // Nothing loads within 10000 ms, so the retry that was scheduled before the click is gone;
        // the next failure starts again at 900 ms.
        retriesAfter(10000, "about:blank");
        failMainFrame(PORTAL + "people");
        retriesAfter(900, PORTAL + "people");
    }

    @Test public void networkBackRetriesOnlyAfterFailure() {
        launchPastSplash();
        // Takes the first connectivity callback that the activity registered.
        ConnectivityManager.NetworkCallback callback = shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
        // Network returning with no failure pending changes nothing, and the launch URL stays
        // loaded.
        callback.onAvailable(null);
        assertEquals(PORTAL + "?app_build=1&fresh_shell=1", loaded());
        failMainFrame(PORTAL + "people");
        view.loadUrl("about:blank");
        // After a failure, the network returning reloads the failed URL at once, without waiting
        // for back-off.
        callback.onAvailable(null);
        assertEquals(PORTAL + "people", loaded());
    }

    @Test public void lastPortalUrlSurvivesNewActivity() {
        launchPastSplash();
        client().onPageStarted(view, PORTAL + "team?id=2", null);
        client().onPageStarted(view, "https://elsewhere.example/", null);
        // Only portal URLs are stored, so the later off-portal start leaves the team page saved.
        assertEquals(PORTAL + "team?id=2", prefs().getString("last_portal_url", null));

        controller.destroy();
        launchPastSplash();
        failMainFrame("https://elsewhere.example/");
        // After a relaunch, a failure on a non-portal URL retries the saved portal page instead.
        retriesAfter(900, PORTAL + "team?id=2");
    }

    @Test public void downloadsGoThroughDownloadManager() {
        launchPastSplash();
        String url = PORTAL + "files/report";
        CookieManager.getInstance().setCookie(url, "session=abc");
        // Arguments: url, user agent, content disposition, MIME type and length; the title and
        // file name come from the disposition.
        shadowOf(view).getDownloadListener().onDownloadStart(url, "HubAgent", "attachment; filename=report.pdf", "application/pdf", 10);
        // An api/app-download URL counts as an app update: its title has the form
        // Workplace-Hub-<digits>.apk and a toast is shown.
        shadowOf(view).getDownloadListener().onDownloadStart(PORTAL + "api/app-download", "", null, "application/octet-stream", 10);

        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        // Requests are kept in call order, so index 0 is the PDF.
        assertEquals(2, shadowOf(manager).getRequestCount());
        var pdf = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals("report.pdf", pdf.getTitle());
        assertEquals("application/pdf", pdf.getMimeType());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, pdf.getNotificationVisibility());
        assertTrue(pdf.getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
        assertTrue(pdf.getRequestHeaders().contains(new Pair<>("User-Agent", "HubAgent")));
        // The cookie set for the file URL and the page's user agent are both forwarded as request
        // headers.
        assertTrue(pdf.getRequestHeaders().contains(new Pair<>("Cookie", "session=abc")));
        assertTrue(shadowOf(shadowOf(manager).getRequest(1)).getTitle().toString().matches("Workplace-Hub-\\d+\\.apk"));
        assertEquals("Workplace Hub update is downloading", ShadowToast.getTextOfLatestToast());
    }

    @Test public void downloadFallsBackToAnotherApp() throws Exception {
        launchPastSplash();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // A plain file put where the Downloads directory should be means the file can't be saved
        // there; the test then expects an ACTION_VIEW intent for the URL.
        downloads.delete();
        downloads.getParentFile().mkdirs();
        assertTrue(downloads.createNewFile());
        shadowOf(view).getDownloadListener().onDownloadStart(PORTAL + "files/report.pdf", "", null, "application/pdf", 10);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(PORTAL + "files/report.pdf", started.getDataString());

        // A page-made file: DownloadManager refuses the scheme and no app views it either.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(view).getDownloadListener().onDownloadStart("blob:" + PORTAL + "42", "", null, "text/csv", 10);
        assertEquals("This download could not be opened", ShadowToast.getTextOfLatestToast());
    }

    @Test public void notificationLinkOpensPortalPage() {
        // A relative path is resolved against PORTAL and, on the first launch of the build, gets
        // the fresh-shell query; the extra is then removed from the intent.
        launch(new Intent().putExtra("fenlario_notification_url", "/inbox/7"));
        assertEquals(PORTAL + "inbox/7?app_build=1&fresh_shell=1", loaded());
        assertNull(activity.getIntent().getStringExtra("fenlario_notification_url"));

        // A new intent to the running activity loads the path directly and saves it as the last
        // portal URL.
        controller.newIntent(new Intent().putExtra("fenlario_notification_url", "/people/3"));
        ShadowLooper.idleMainLooper();
        assertEquals(PORTAL + "people/3", loaded());
        assertEquals(PORTAL + "people/3", prefs().getString("last_portal_url", null));

        // An off-portal link is ignored, so the previous page stays loaded.
        controller.newIntent(new Intent().putExtra("fenlario_notification_url", "https://elsewhere.example/x"));
        ShadowLooper.idleMainLooper();
        assertEquals(PORTAL + "people/3", loaded());
    }

    @Test public void permissionsRequestedTogetherWhenMissing() {
        launch(null);
        var request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1408, request.requestCode);
        // Both permissions are requested in a single call, in this order.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        controller.destroy();
        // Once both permissions are granted, a fresh launch requests nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        launch(null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test public void launchCreatesNotificationChannel() {
        launch(null);
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(FenlaRioMessagingService.CHANNEL_ID));
    }

    @Test public void destroyUnregistersNetworkAndDropsRetry() {
        launchPastSplash();
        failMainFrame(PORTAL + "people");
        // Full teardown removes the network callback and drops the pending retry; 2000 ms is past
        // the 900 ms first step, yet nothing loads.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        retriesAfter(2000, "about:blank");
    }
}
