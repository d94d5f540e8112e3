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
import android.content.pm.PackageInfo;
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
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PORTAL = "https://portal.workplacehub.example/";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView view;

    @Before public void installWebViewProvider() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        view = activity.getBridge().getWebView();
        ShadowLooper.idleMainLooper();
    }

    private void launchPastSplash() {
        launch(null);
        idle(3300);
    }

    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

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
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    private void failMainFrame(String url) {
        client().onReceivedError(view, request(url, true), null);
    }

    private void pageLoads(String url) {
        client().onPageStarted(view, url, null);
        client().onPageFinished(view, url);
    }

    /** The text view showing text under the activity's content, or null when none does. */
    private TextView shown(String text) {
        return find(activity.findViewById(android.R.id.content), text);
    }

    private static TextView find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (!(root instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Asserts that nothing is loaded until delay ms have passed, and then url, with a frame of slack. */
    private void retriesAfter(long delay, String url) {
        view.loadUrl("about:blank");
        idle(delay - 20);
        assertEquals("about:blank", loaded());
        idle(40);
        assertEquals(url, loaded());
    }

    @Test public void launchLoadsPortalWithPlugin() {
        launch(null);
        assertNotNull(activity.getBridge().getPlugin("AppControls"));
        assertEquals(PORTAL + "?app_build=1&fresh_shell=1", loaded());
        assertEquals(100, view.getSettings().getTextZoom());
    }
}
