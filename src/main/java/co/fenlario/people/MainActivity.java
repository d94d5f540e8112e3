/*
 * Hosts the Capacitor web bridge and keeps it on the portal. It registers a plugin, adjusts the
 * WebView, and covers startup with a native splash that fades once an animated logo ends or a
 * timer fires. When a main-frame load fails or the server returns a 5xx, a native reconnect
 * overlay appears and the last remembered portal URL is retried with growing delays. A finished
 * portal page, a newly available network, or the Try again button resets that cycle. Private
 * preferences hold the last portal URL and the build whose web cache was already cleared.
 */
package co.fenlario.people;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends BridgeActivity {
    /**
     * Request code passed with the camera and microphone permission request so its result can be
     * told apart.
     */
    private static final int COMMUNICATION_PERMISSION_REQUEST = 1408;
    private static final String PORTAL_URL = "https://portal.workplacehub.example/";
    /**
     * Counts retries since the last successful portal page or manual retry, and indexes the
     * backoff delays.
     */
    private int connectionRetryAttempt = 0;
    /**
     * Set by a failed main-frame load and cleared when any page starts. The network callback reads
     * it to decide whether a reconnect is worth trying.
     */
    private boolean mainFrameFailed = false;
    /**
     * True between the cache-bypassing reload and the next successful portal page, which restores
     * the normal cache mode.
     */
    private boolean freshWebShellLoadPending = false;
    /**
     * The single queued retry; it is kept so a newer schedule, a manual retry or onDestroy can
     * remove it from the view's queue.
     */
    private Runnable pendingConnectionRetry;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * In-memory copy of the last portal URL, and the default when the preference has never been
     * written.
     */
    private String lastPortalUrl = PORTAL_URL;
    /**
     * Created lazily by showConnectionRecovery and nulled by hideConnectionRecovery, so a later
     * failure builds a fresh overlay while the old one fades out.
     */
    private FrameLayout connectionRecoveryOverlay;
    private TextView connectionRecoveryStatus;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Capacitor plugins must be registered before super.onCreate builds the bridge, and every
        // call below needs that bridge to exist.
        registerPlugin(AppControlsPlugin.class);
        super.onCreate(savedInstanceState);
        installResilientWebViewClient();
        installNetworkRecovery();
        FenlaRioMessagingService.ensureNotificationChannel(this);
        requestCommunicationPermissions();
        showNativeLaunchAnimation();
        try {
            // A text zoom of 100 keeps web content from following the system font scale.
            bridge.getWebView().getSettings().setTextZoom(100);
            CookieManager.getInstance().flush();
            // Any exception from these setup steps is swallowed so the download listener and
            // notification routing are still installed.
            refreshWebShellForNewBuild();
        } catch (Exception ignored) { }
        // Downloads go through DownloadManager into the public Downloads folder; if building or
        // enqueuing the request throws, the URL is handed to another app instead, and a toast
        // tells the user when no app can open it.
        bridge.getWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            try {
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                // Installer packages and the app-download endpoint get a timestamped .apk name
                // instead of the guessed one, so repeated downloads do not collide in Downloads.
                if ("application/vnd.android.package-archive".equalsIgnoreCase(mimetype) || url.contains("/api/app-download")) {
                    fileName = "Workplace-Hub-" + System.currentTimeMillis() + ".apk";
                }
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setTitle(fileName);
                request.setDescription("Downloading the latest Workplace Hub update");
                request.setMimeType(mimetype);
                request.setAllowedOverMetered(true);
                request.setAllowedOverRoaming(true);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Requires external storage to be available; if it is not, this throws and the
                // catch below falls back to an ACTION_VIEW intent.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                if (userAgent != null && !userAgent.trim().isEmpty()) request.addRequestHeader("User-Agent", userAgent);
                // Forward the WebView session so authenticated downloads succeed
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null && !cookie.trim().isEmpty()) request.addRequestHeader("Cookie", cookie);
                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(request);
                Toast.makeText(MainActivity.this, "Workplace Hub update is downloading", Toast.LENGTH_LONG).show();
            } catch (Exception exception) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException notHandled) {
                    Toast.makeText(MainActivity.this, "This download could not be opened", Toast.LENGTH_LONG).show();
                }
            }
        });
        // A cold start from a notification carries the target path in the launch intent; warm
        // starts arrive through onNewIntent instead.
        openNotificationDestination(getIntent());
    }

    // Once per installed build, drop the cached web shell and reload it bypassing the cache
    private void refreshWebShellForNewBuild() {
        SharedPreferences prefs = getSharedPreferences("fenlario_people_runtime", MODE_PRIVATE);
        long build = getInstalledVersionCode();
        long previous = prefs.getLong("refreshed_web_shell_build", 0);
        // A missing version code (0) or a build already handled skips the reset. For example,
        // build 42 with a stored 41 proceeds and stores 42, so the next launch returns here.
        if (build <= 0 || previous >= build) return;
        WebView view = bridge == null ? null : bridge.getWebView();
        if (view == null) return;
        // Set before loading so onPageFinished knows to switch the cache mode back to LOAD_DEFAULT
        // after the fresh shell arrives.
        freshWebShellLoadPending = true;
        view.stopLoading();
        view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        view.clearCache(true);
        view.clearHistory();
        // Recorded before the reload runs, so a failed fresh load is not repeated on the next
        // launch; it falls to the normal retry path instead.
        prefs.edit().putLong("refreshed_web_shell_build", build).apply();
        // Posting lets the bridge's own startup load be stopped first. The URL is read when the
        // post runs, so a notification destination stored in the meantime is used.
        view.post(() -> {
            String url = getLastPortalUrl();
            // Appends with ? or & depending on existing parameters, so "/home" becomes
            // "/home?app_build=42&fresh_shell=1" and "/home?x=1" becomes
            // "/home?x=1&app_build=42&fresh_shell=1".
            view.loadUrl(url + (url.contains("?") ? "&" : "?") + "app_build=" + build + "&fresh_shell=1");
        });
    }

    private long getInstalledVersionCode() {
        try {
            // getLongVersionCode exists only from API 28; older devices use the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
            }
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException exception) {
            // Returning 0 makes refreshWebShellForNewBuild skip the cache reset.
            return 0;
        }
    }

    private void installResilientWebViewClient() {
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Any new page load clears the failure flag; a later error during this load sets
                // it again.
                mainFrameFailed = false;
                rememberPortalUrl(url);
                super.onPageStarted(view, url, favicon);
            }

            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only a portal page that loaded without a main-frame error ends recovery, so a
                // failed or external page leaves the overlay and retry state in place.
                if (!mainFrameFailed && url != null && url.startsWith(PORTAL_URL)) {
                    if (freshWebShellLoadPending) {
                        freshWebShellLoadPending = false;
                        view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                    }
                    connectionRetryAttempt = 0;
                    hideConnectionRecovery();
                }
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource errors go to the bridge's default handling. Only a failed top-level
                // document triggers the overlay and a retry.
                if (request != null && request.isForMainFrame()) {
                    mainFrameFailed = true;
                    rememberPortalUrl(request.getUrl() == null ? null : request.getUrl().toString());
                    view.stopLoading();
                    showConnectionRecovery("Reconnecting to your workspace…");
                    scheduleConnectionRetry(view);
                    return;
                }
                super.onReceivedError(view, request, error);
            }

            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only 5xx responses for the top-level document count as outages; 4xx and
                // subresource errors go to the bridge unchanged.
                if (request != null && request.isForMainFrame() && errorResponse != null && errorResponse.getStatusCode() >= 500) {
                    mainFrameFailed = true;
                    rememberPortalUrl(request.getUrl() == null ? null : request.getUrl().toString());
                    view.stopLoading();
                    showConnectionRecovery("Workplace Hub is reconnecting…");
                    scheduleConnectionRetry(view);
                    return;
                }
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });
    }

    private void scheduleConnectionRetry(WebView view) {
        if (view == null) return;
        // Only one retry stays queued. A new failure replaces the pending one rather than stacking
        // another.
        if (pendingConnectionRetry != null) {
            view.removeCallbacks(pendingConnectionRetry);
        }
        // Back off between retries, capped at the last delay
        long[] delays = new long[] {900, 1800, 3500, 6500, 10000};
        // The attempt count is clamped to the last index, so failures 1 to 5 wait 900, 1800, 3500,
        // 6500 and 10000 ms, and the seventh failure (attempt 6, min(6, 4) = 4) also waits 10000
        // ms.
        int index = Math.min(connectionRetryAttempt, delays.length - 1);
        long delay = delays[index];
        connectionRetryAttempt += 1;
        pendingConnectionRetry = () -> {
            // The delayed runnable may outlive the activity; it does nothing once the activity is
            // finishing or destroyed.
            if (isFinishing() || isDestroyed()) return;
            showConnectionRecovery("Connecting securely…");
            // If this load fails again, onReceivedError schedules the next retry with the
            // following, longer delay.
            view.loadUrl(getLastPortalUrl());
        };
        view.postDelayed(pendingConnectionRetry, delay);
    }

    private void retryConnectionNow() {
        WebView view = bridge == null ? null : bridge.getWebView();
        if (view == null) return;
        if (pendingConnectionRetry != null) {
            view.removeCallbacks(pendingConnectionRetry);
        }
        // A manual or network-triggered retry starts the backoff over, so a failure after it waits
        // 900 ms again.
        connectionRetryAttempt = 0;
        showConnectionRecovery("Connecting securely…");
        view.loadUrl(getLastPortalUrl());
    }

    private void rememberPortalUrl(String url) {
        // Only URLs under the portal prefix are remembered, so navigating off-portal never becomes
        // the retry or reload target.
        if (url != null && url.startsWith(PORTAL_URL)) {
            lastPortalUrl = url;
            // Persisted so a later launch's fresh-shell reload returns to the same portal page.
            getSharedPreferences("fenlario_people_runtime", MODE_PRIVATE)
                .edit()
                .putString("last_portal_url", url)
                .apply();
        }
    }

    private String getLastPortalUrl() {
        // The stored preference takes priority over the field. The field is only the default when
        // nothing has been saved yet.
        String saved = getSharedPreferences("fenlario_people_runtime", MODE_PRIVATE)
            .getString("last_portal_url", lastPortalUrl);
        // Any stored value outside the portal prefix falls back to the portal root.
        if (saved != null && saved.startsWith(PORTAL_URL)) return saved;
        return PORTAL_URL;
    }

    private void installNetworkRecovery() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                // Reconnect only if the last main-frame load failed. A healthy page is left alone
                // when networks change.
                if (mainFrameFailed) {
                    // Network callbacks arrive off the main thread, and WebView calls must run on
                    // the UI thread.
                    runOnUiThread(() -> retryConnectionNow());
                }
            }
        };
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    private void showConnectionRecovery(String status) {
        // Callable from WebView callbacks or other threads; all view work is moved to the UI
        // thread.
        runOnUiThread(() -> {
            if (connectionRecoveryOverlay == null) {
                FrameLayout content = findViewById(android.R.id.content);
                if (content == null) return;
                FrameLayout overlay = new FrameLayout(this);
                overlay.setBackgroundColor(Color.rgb(14, 25, 33));
                // A clickable, focusable full-screen layer takes touches so the failed page
                // underneath cannot be used.
                overlay.setClickable(true);
                overlay.setFocusable(true);
                // Elevation 24dp draws it above the WebView but below the 30dp launch splash, so
                // the splash still covers it at startup.
                overlay.setElevation(dp(24));
                LinearLayout card = new LinearLayout(this);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setGravity(Gravity.CENTER_HORIZONTAL);
                card.setPadding(dp(28), dp(24), dp(28), dp(24));
                ImageView logo = new ImageView(this);
                logo.setImageResource(R.drawable.fenlario_launch_static);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                card.addView(logo, new LinearLayout.LayoutParams(dp(116), dp(116)));
                TextView title = new TextView(this);
                title.setText("Reconnecting your workspace");
                title.setTextColor(Color.WHITE);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                title.setGravity(Gravity.CENTER);
                title.setPadding(0, dp(18), 0, 0);
                card.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                connectionRecoveryStatus = new TextView(this);
                connectionRecoveryStatus.setTextColor(Color.rgb(155, 177, 181));
                connectionRecoveryStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                connectionRecoveryStatus.setGravity(Gravity.CENTER);
                connectionRecoveryStatus.setPadding(0, dp(8), 0, dp(22));
                card.addView(connectionRecoveryStatus, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                Button retry = new Button(this);
                retry.setAllCaps(false);
                retry.setText("Try again");
                retry.setTextColor(Color.WHITE);
                retry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                retry.setPadding(dp(26), 0, dp(26), 0);
                GradientDrawable buttonBackground = new GradientDrawable();
                buttonBackground.setColor(Color.rgb(0, 143, 139));
                buttonBackground.setCornerRadius(dp(24));
                retry.setBackground(buttonBackground);
                retry.setOnClickListener(view -> retryConnectionNow());
                card.addView(retry, new LinearLayout.LayoutParams(dp(156), dp(48)));
                overlay.addView(card, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                content.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                connectionRecoveryOverlay = overlay;
            }
            // Runs on every call, so repeated failures only update the status text of the overlay
            // that already exists.
            connectionRecoveryStatus.setText(status);
            connectionRecoveryOverlay.setVisibility(View.VISIBLE);
            connectionRecoveryOverlay.setAlpha(1f);
        });
    }

    private void hideConnectionRecovery() {
        runOnUiThread(() -> {
            FrameLayout overlay = connectionRecoveryOverlay;
            if (overlay == null) return;
            // Fields are cleared before the fade, so a failure during the 180 ms animation builds
            // a new overlay instead of reviving the fading one.
            connectionRecoveryOverlay = null;
            connectionRecoveryStatus = null;
            overlay.animate().alpha(0f).setDuration(180).withEndAction(() -> {
                ViewGroup parent = (ViewGroup) overlay.getParent();
                if (parent != null) parent.removeView(overlay);
            }).start();
        });
    }

    private void requestCommunicationPermissions() {
        boolean needsCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        boolean needsMicrophone = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
        // Asks only if at least one is missing, but always requests both; the system does not
        // prompt again for one already granted.
        if (!needsCamera && !needsMicrophone) return;
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }, COMMUNICATION_PERMISSION_REQUEST);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent return the latest one rather than the launch
        // intent.
        setIntent(intent);
        openNotificationDestination(intent);
    }

    @Override public void onDestroy() {
        try {
            WebView view = bridge == null ? null : bridge.getWebView();
            if (view != null && pendingConnectionRetry != null) {
                // Stops a queued retry from running a load against a WebView being torn down;
                // errors are ignored so teardown continues.
                view.removeCallbacks(pendingConnectionRetry);
            }
        } catch (Exception ignored) { }
        if (connectivityManager != null && networkCallback != null) {
            try {
                // Unregistering stops onAvailable from calling into a destroyed activity.
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) { }
        }
        pendingConnectionRetry = null;
        super.onDestroy();
    }

    private void openNotificationDestination(Intent intent) {
        if (intent == null) return;
        String destination = intent.getStringExtra("fenlario_notification_url");
        // Only relative paths are accepted, so a notification can only open pages on the portal
        // host.
        if (destination == null || !destination.startsWith("/")) return;
        // Removing the extra makes the same intent open its page only once, for example when
        // getIntent is read again later.
        intent.removeExtra("fenlario_notification_url");
        String url = "https://portal.workplacehub.example" + destination;
        // "/inbox" becomes the portal URL plus "inbox", which passes the prefix check and becomes
        // the retry and reload target.
        rememberPortalUrl(url);
        // Posting puts this load behind any load already posted during onCreate, such as the
        // fresh-shell reload, so the destination is loaded last.
        bridge.getWebView().post(() -> bridge.getWebView().loadUrl(url));
    }

    private int dp(float value) {
        // Converts density-independent units to whole pixels; at density 3, dp(24) is 72.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    private void showNativeLaunchAnimation() {
        FrameLayout content = findViewById(android.R.id.content);
        if (content == null) return;

        FrameLayout splash = new FrameLayout(this);
        splash.setBackgroundColor(Color.rgb(14, 25, 33));
        splash.setClickable(true);
        splash.setFocusable(true);
        // The highest elevation in this class keeps the splash above both the WebView and any
        // reconnect overlay until it fades.
        splash.setElevation(dp(30));

        // The logo takes 88% of screen width but at most 420dp. On a 1080px-wide, density-3 screen
        // that is min(950, 1260) = 950px.
        int logoSize = Math.min(Math.round(getResources().getDisplayMetrics().widthPixels * 0.88f), dp(420));
        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAdjustViewBounds(true);
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(logoSize, logoSize, Gravity.CENTER);
        splash.addView(logo, logoParams);

        TextView mark = new TextView(this);
        mark.setText("W O R K P L A C E   H U B");
        mark.setTextColor(Color.rgb(155, 177, 181));
        mark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        mark.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // With centre gravity the top margin pushes the label down from the middle, 0.24 × 950 =
        // 228px in the example above, so it sits below the logo's centre.
        markParams.topMargin = Math.round(logoSize * 0.24f);
        splash.addView(mark, markParams);

        content.addView(splash, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Several triggers may fire; only the first one fades the splash out
        AtomicBoolean dismissed = new AtomicBoolean(false);
        Runnable dismiss = () -> {
            if (!dismissed.compareAndSet(false, true)) return;
            // Fading and then removing the splash from the content frame reveals the WebView and
            // frees the views.
            splash.animate()
                .alpha(0f)
                .setDuration(260)
                .withEndAction(() -> content.removeView(splash))
                .start();
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // Animated decoding through ImageDecoder needs API 28; older devices and decode
                // failures show the static logo with a fixed 1400 ms delay.
                ImageDecoder.Source source = ImageDecoder.createSource(
                    getResources(),
                    R.drawable.fenlario_premium_minimal
                );
                Drawable animation = ImageDecoder.decodeDrawable(source);
                logo.setImageDrawable(animation);
                if (animation instanceof AnimatedImageDrawable) {
                    AnimatedImageDrawable drawable = (AnimatedImageDrawable) animation;
                    // A repeat count of 0 plays the animation once, so onAnimationEnd fires and
                    // dismisses the splash.
                    drawable.setRepeatCount(0);
                    drawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
                        @Override public void onAnimationEnd(Drawable drawable) {
                            dismiss.run();
                        }
                    });
                    drawable.start();
                } else {
                    // A drawable that decodes but is not animated has no end callback, so it gets
                    // the fixed delay.
                    splash.postDelayed(dismiss, 1400);
                }
            } catch (Exception ignored) {
                logo.setImageResource(R.drawable.fenlario_launch_static);
                splash.postDelayed(dismiss, 1400);
            }
        } else {
            logo.setImageResource(R.drawable.fenlario_launch_static);
            splash.postDelayed(dismiss, 1400);
        }
        // Fallback in case the animation never reports its end
        splash.postDelayed(dismiss, 3200);
    }
}
