/*
 * Runs a single full-screen WebView that shows bundled pages and exposes a JavaScript bridge named
 * Native to them, using AppUrlPolicy to decide what may load. Main-frame links that
 * AppUrlPolicy.document accepts load in place, Telegram links go to an installed Telegram client,
 * other https links open in an outside app, and everything else is dropped. Subresources are
 * served from the APK assets, passed to the network, or answered with an empty 404. An offline
 * panel stacked over the WebView reports load, server, TLS and renderer failures and reloads
 * retryUrl. The shared fields pageFailed, localPage and retryUrl gate every bridge call, file
 * chooser result and script call back into the page, while lifecycle callbacks are forwarded to
 * AppUpdates and BundledGame.
 */
package kz.welrafen.online;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class MainActivity extends Activity {

    /**
     * Request code for the file chooser. onActivityResult first offers every result to
     * updates.onResult and game.onResult, so this branch only runs when both return false.
     */
    private static final int PICK_FILE = 31;

    private static final int BACKGROUND = Color.rgb( 7, 9, 13);

    /**
     * openTelegram tries these in this order, and the first package that accepts the intent wins.
     */
    private static final String[] TELEGRAM_PACKAGES = {
            "org.telegram.messenger",
            "org.telegram.messenger.web",
            "org.thunderdog.challegram"
    };

    /**
     * Static, so it outlives activity recreation within one process. It is set on every onResume
     * and read in onCreate to compute checkOnFirstResume.
     */
    private static boolean updateCheckStartedInProcess;

    private FrameLayout root;
    private WebView web;
    private LinearLayout offlinePanel;
    private TextView offlineTitle;

    /**
     * Start page, and the page the retry button reloads. It is only replaced by URLs that
     * AppUrlPolicy.document accepts, in onPageStarted, showError and state restore.
     */
    private String retryUrl = SiteConfig.HOME;
    private BundledGame game;
    private AppUpdates updates;
    /**
     * Passed to updates.foreground on the first onResume after creation, then cleared. It is false
     * only when the activity is recreated from saved state in a process that has already resumed
     * an instance.
     */
    private boolean checkOnFirstResume;
    /**
     * Set by showError and recoverRenderer and cleared when a page starts. While set,
     * currentPageIsTrusted returns false, so bridge actions, chooser results and script calls are
     * ignored.
     */
    private boolean pageFailed;
    /**
     * Volatile because copyCard reads it directly on the bridge thread instead of going through
     * runOnUiThread.
     */
    private volatile boolean localPage;

    /**
     * Pending WebView callback of the open chooser. Every path must answer it exactly once,
     * through finishChooser or recoverRenderer, or the page's file input stays waiting.
     */
    private ValueCallback<Uri[]> chooserCallback;
    /**
     * Capture target for the current chooser. finishChooser clears it and deletes the file unless
     * the photo was handed to the page.
     */
    private File cameraFile;
    private Uri cameraUri;

    @Override
    protected void attachBaseContext(Context base) {
        // Copies the configuration with fontScale pinned to 1, so the system font size does not
        // scale this activity's text. Together with setTextZoom(100), page layout stays fixed.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.fontScale = 1f;
        super.attachBaseContext(base.createConfigurationContext(configuration));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.setStatusBarColor(BACKGROUND);
        window.setNavigationBarColor(BACKGROUND);
        window.setBackgroundDrawableResource(R.color.app_background);
        window.getDecorView().setSystemUiVisibility(0);
        if (Build.VERSION.SDK_INT >= 29) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

        root = new FrameLayout(this);
        root.setBackgroundColor(BACKGROUND);
        web = new WebView(this);
        web.setBackgroundColor(BACKGROUND);
        web.setId(View.generateViewId());
        game = new BundledGame(this);
        updates = new AppUpdates(this);
        checkOnFirstResume = !updateCheckStartedInProcess || savedInstanceState == null;
        configureWebView();

        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        offlinePanel = createOfflinePanel();
        offlinePanel.setVisibility(View.GONE);
        root.addView(offlinePanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // On API 33 and later, back gestures arrive through the dispatcher. Older versions reach
        // navigateBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
        }

        // A restored retryUrl is kept only if AppUrlPolicy.document accepts it; otherwise the
        // default page stays.
        if (savedInstanceState != null) {
            String restoredRetry = savedInstanceState.getString("retryUrl");
            if (restoredRetry != null && trusted(Uri.parse(restoredRetry))) {
                retryUrl = restoredRetry;
            }
        }
        // A fresh load happens when there is no saved state, when the previous instance ended on a
        // failure, or when restoreState returns null. In all other cases the restored history is
        // shown without a new load.
        if (savedInstanceState == null || savedInstanceState.getBoolean("pageFailed")
                || web.restoreState(savedInstanceState) == null) {
            loadPage(retryUrl);
        }
        CameraReceiptProvider.cleanOldCaptures(this);
    }

    /**
     * Runs for the first WebView and for every replacement that recoverRenderer builds, so all
     * settings, the bridge and both clients must be applied here rather than in onCreate.
     */
    private void configureWebView() {
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setTextZoom(100);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // Assets are never loaded through file URLs; shouldInterceptRequest answers them from
        // getAssets().
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        if (Build.VERSION.SDK_INT >= 26) {
            settings.setSafeBrowsingEnabled(true);
        }

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(web, false);
        // Added before any load. onPageStarted removes it when a page outside the policy starts,
        // and loadPage adds it back before loading.
        web.addJavascriptInterface(new WebBridge(), "Native");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells WebView the loss was handled; returning false would let the
                // app process be killed with the renderer.
                return recoverRenderer(view, detail.didCrash());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // All subframe navigations are cancelled.
                if (!request.isForMainFrame()) {
                    return true;
                }
                // Returning false lets WebView itself load pages that the policy accepts.
                if (AppUrlPolicy.document(uri.toString())) {
                    return false;
                }
                // Both tg: links and https links on the t.me host are routed to Telegram and kept
                // out of the WebView.
                if ("tg".equalsIgnoreCase(uri.getScheme())
                        || (isHttps(uri) && "t.me".equalsIgnoreCase(uri.getHost()))) {
                    openTelegram(uri);
                    return true;
                }
                // Other https links open in an outside app while the current page stays. Non-https
                // schemes fall through and are dropped without notice.
                if (isHttps(uri)) {
                    openOutside(uri);
                }
                // Unknown and unsupported top-level navigations are always blocked.
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String url = uri.toString();
                // Three-way split: asset paths are answered from getAssets(), URLs approved by
                // AppUrlPolicy.network go to WebView (null), and everything else gets an empty
                // 404.
                if (AppUrlPolicy.localResource(url)) {
                    return localAsset(uri.getPath());
                }
                return AppUrlPolicy.network(url) ? null : emptyResponse();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each start clears the failure flag and recomputes localPage from the URL. Pages
                // outside the policy lose the Native bridge, and retryUrl follows the last
                // accepted page.
                pageFailed = false;
                localPage = url != null && trusted(Uri.parse(url));
                if (!localPage) {
                    web.removeJavascriptInterface("Native");
                }
                if (localPage) {
                    retryUrl = url;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Cookies are written to storage after every page. The panel is hidden and update
                // state published only for pages that pass currentPageIsTrusted.
                CookieManager.getInstance().flush();
                if (currentPageIsTrusted()) {
                    offlinePanel.setVisibility(View.GONE);
                    updates.publish();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the panel; subresource errors, including the 404s
                // from emptyResponse, are ignored.
                if (request.isForMainFrame()) {
                    showError("Нет соединения", request.getUrl().toString());
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
                // Only status 500 and above on the main frame counts as a failure; 4xx pages
                // render normally.
                if (request.isForMainFrame() && error.getStatusCode() >= 500) {
                    showError("Сайт временно недоступен", request.getUrl().toString());
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The request is always cancelled. The panel appears only when the failing URL is
                // the page currently shown, so a failed subresource does not cover a working page.
                handler.cancel();
                if (error.getUrl() != null && error.getUrl().equals(view.getUrl())) {
                    showError("Не удалось установить защищённое соединение", error.getUrl());
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Pages that fail currentPageIsTrusted, and save-mode requests, get null at once.
                // Returning true on both paths means this client has taken over the callback.
                if (!currentPageIsTrusted() || params.getMode() == FileChooserParams.MODE_SAVE) {
                    callback.onReceiveValue(null);
                    return true;
                }
                launchFileChooser(callback, params);
                return true;
            }
        });
    }

    /**
     * Requires the https scheme, a host and no user-info part, so a URL carrying credentials
     * before the host is rejected.
     */
    private static boolean isHttps(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                && uri.getUserInfo() == null;
    }

    /**
     * Stale WebViews and a finishing activity are ignored. Otherwise the pending chooser is
     * answered with null, the dead view is destroyed, and a new one is configured and inserted at
     * index 0 beneath the offline panel. The new view loads nothing until the retry button calls
     * loadPage.
     */
    private boolean recoverRenderer(WebView failed, boolean crashed) {
        if (failed != web || isFinishing() || isDestroyed()) {
            return true;
        }
        pageFailed = true;
        localPage = false;
        if (chooserCallback != null) {
            chooserCallback.onReceiveValue(null);
            chooserCallback = null;
        }
        root.removeView(failed);
        failed.destroy();

        web = new WebView(this);
        web.setBackgroundColor(BACKGROUND);
        web.setId(View.generateViewId());
        configureWebView();
        root.addView(web, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        offlineTitle.setText("Экран временно недоступен");
        offlinePanel.setVisibility(View.VISIBLE);
        Log.w("WelraFenRender", "rendererExited crashed=" + crashed + "; replacement ready");
        return true;
    }

    private static boolean trusted(Uri uri) {
        return uri != null && AppUrlPolicy.document(uri.toString());
    }

    /**
     * Single gate for bridge actions, script calls and chooser results. It is false while a
     * failure is shown, before any URL exists, or when the current URL fails
     * AppUrlPolicy.document.
     */
    private boolean currentPageIsTrusted() {
        String current = web.getUrl();
        return !pageFailed && current != null && trusted(Uri.parse(current));
    }

    /**
     * CATEGORY_BROWSABLE limits targets to activities that declare they may be opened from a link.
     */
    private static Intent viewIntent(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    private void openOutside(Uri uri) {
        try {
            startActivity(viewIntent(uri));
        } catch (ActivityNotFoundException | SecurityException error) {
            Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * For each package in order, the original link is tried first, then the tg resolve form if one
     * could be built; the first launch that does not throw wins. With no client installed, https
     * links fall back to an outside app and tg: links show a toast.
     */
    private void openTelegram(Uri uri) {
        Uri appUri = telegramUsernameLink(uri);
        for (String packageName : TELEGRAM_PACKAGES) {
            if (tryOpenTelegram(uri, packageName)
                    || (appUri != null && tryOpenTelegram(appUri, packageName))) {
                return;
            }
        }
        if (isHttps(uri)) {
            openOutside(uri);
        } else {
            Toast.makeText(this, "Установите Telegram, чтобы открыть ссылку", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean tryOpenTelegram(Uri uri, String packageName) {
        try {
            startActivity(viewIntent(uri).setPackage(packageName));
            return true;
        } catch (ActivityNotFoundException | SecurityException error) {
            return false;
        }
    }

    /**
     * Example: path /my_bot with start=abc gives the tg scheme, resolve authority, domain=my_bot
     * and start=abc. Null comes back for more than one path segment, for names under 4 or over 64
     * characters, or for other characters; an invalid start value is simply left out.
     */
    private static Uri telegramUsernameLink(Uri uri) {
        if (!isHttps(uri) || uri.getPathSegments().size() != 1) {
            return null;
        }
        String username = uri.getLastPathSegment();
        if (username == null || !username.matches("[A-Za-z0-9_]{4,64}")) {
            return null;
        }
        Uri.Builder builder = new Uri.Builder()
                .scheme("tg")
                .authority("resolve")
                .appendQueryParameter("domain", username);
        String start = uri.getQueryParameter("start");
        if (start != null && start.matches("[A-Za-z0-9_-]{1,64}")) {
            builder.appendQueryParameter("start", start);
        }
        return builder.build();
    }

    private WebResourceResponse localAsset(String path) {
        // Only a single lowercase file name with one of four extensions passes, such as
        // /index.html or /app-1.js. A slash, dot or uppercase letter in the name gives a 404, so
        // only files directly inside assets/site are reachable.
        if (path == null || !path.matches("/[a-z0-9-]+\\.(html|css|js|webp)")) {
            return emptyResponse();
        }
        final String type;
        if (path.endsWith(".html")) {
            type = "text/html";
        } else if (path.endsWith(".css")) {
            type = "text/css";
        } else if (path.endsWith(".js")) {
            type = "application/javascript";
        } else {
            type = "image/webp";
        }
        try {
            WebResourceResponse response = new WebResourceResponse(
                    type,
                    type.startsWith("image/") ? null : "UTF-8",
                    getAssets().open("site" + path));
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Referrer-Policy", "no-referrer");
            headers.put("Cache-Control", "no-store");
            // Only HTML responses carry the policy header; scripts, styles and images get just the
            // three shared headers.
            if (path.endsWith(".html")) {
                headers.put("Content-Security-Policy",
                        "default-src 'self'; script-src 'self'; style-src 'self'; "
                                + "img-src 'self' blob:; media-src 'self' blob:; "
                                + "font-src 'self' data:; connect-src https://app.example; "
                                + "object-src 'none'; base-uri 'none'; form-action 'none'; "
                                + "frame-src 'none'; frame-ancestors 'none'; "
                                + "worker-src 'none'");
            }
            response.setResponseHeaders(headers);
            return response;
        } catch (IOException error) {
            return emptyResponse();
        }
    }

    private static WebResourceResponse emptyResponse() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * URLs refused by AppUrlPolicy.document are ignored, so the retry button cannot load anything
     * else.
     */
    private void loadPage(String url) {
        if (!AppUrlPolicy.document(url)) {
            return;
        }
        // Re-adds the bridge that is removed when an untrusted page starts.
        web.addJavascriptInterface(new WebBridge(), "Native");
        offlinePanel.setVisibility(View.GONE);
        web.loadUrl(url);
    }

    /**
     * Setting pageFailed and clearing localPage blocks the bridge until the next page starts.
     * retryUrl changes only when the failed URL is accepted; otherwise retry returns to the last
     * accepted page.
     */
    private void showError(String title, String failedUrl) {
        pageFailed = true;
        localPage = false;
        if (failedUrl != null && trusted(Uri.parse(failedUrl))) {
            retryUrl = failedUrl;
        }
        offlineTitle.setText(title);
        offlinePanel.setVisibility(View.VISIBLE);
    }

    private LinearLayout createOfflinePanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(26), dp(20), dp(26), dp(20));
        panel.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.rgb(20, 39, 28), BACKGROUND}));
        // Clickable, so taps on the panel do not reach the WebView below it.
        panel.setClickable(true);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.splash_mark);
        panel.addView(logo, new LinearLayout.LayoutParams(dp(110), dp(110)));

        offlineTitle = new TextView(this);
        offlineTitle.setText("Нет соединения");
        offlineTitle.setGravity(Gravity.CENTER);
        offlineTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        offlineTitle.setTextSize(23);
        offlineTitle.setTextColor(Color.rgb(238, 243, 247));
        panel.addView(offlineTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button retry = new Button(this);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.rgb(200, 240, 75));
        shape.setCornerRadius(dp(14));
        retry.setBackground(shape);
        retry.setTextColor(Color.rgb(20, 27, 8));
        retry.setText("Повторить");
        retry.setAllCaps(false);
        retry.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // retryUrl is read at click time, so it picks up changes made after the panel was built.
        retry.setOnClickListener(clicked -> loadPage(retryUrl));
        LinearLayout.LayoutParams button = new LinearLayout.LayoutParams(dp(175), dp(50));
        button.topMargin = dp(18);
        panel.addView(retry, button);
        return panel;
    }

    /**
     * Example: 26 at density 2.75 is 71.5, which rounds to 72 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void launchFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // Only one callback can be held, so a still-open chooser is answered with null first.
        if (chooserCallback != null) {
            finishChooser(null, false);
        }
        chooserCallback = callback;

        List<String> types = new ArrayList<>();
        for (String part : params.getAcceptTypes()) {
            if (part == null) {
                continue;
            }
            for (String token : part.split(",")) {
                token = token.trim().toLowerCase(Locale.ROOT);
                if (token.equals(".jpg") || token.equals(".jpeg")) {
                    token = "image/jpeg";
                }
                if (token.equals(".png")) {
                    token = "image/png";
                }
                if (token.equals(".pdf")) {
                    token = "application/pdf";
                }
                if (token.matches("[a-z0-9.+-]+/[a-z0-9.+*-]+")) {
                    types.add(token);
                }
            }
        }

        Intent content = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(types.size() == 1 ? types.get(0) : "*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                        params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        if (types.size() > 1) {
            content.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
        }

        Intent camera = null;
        boolean imageWanted = types.isEmpty() || types.contains("image/*")
                || types.contains("image/jpeg");
        if (imageWanted) {
            camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If no camera app resolves or the capture file cannot be created, only the document
            // picker is shown.
            if (camera.resolveActivity(getPackageManager()) != null) {
                try {
                    cameraFile = CameraReceiptProvider.createCapture(this);
                    cameraUri = CameraReceiptProvider.captureUri(this, cameraFile);
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    // The URI is also placed in ClipData so the read and write grant flags apply
                    // to it for the camera app.
                    camera.setClipData(ClipData.newRawUri("Фото чека", cameraUri));
                    camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (IOException error) {
                    camera = null;
                }
            } else {
                camera = null;
            }
        }

        Intent chooser = Intent.createChooser(content, "Выбрать чек");
        if (camera != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        }
        try {
            // One request code covers both document and camera results; onActivityResult tells
            // them apart by the size of cameraFile.
            startActivityForResult(chooser, PICK_FILE);
        } catch (ActivityNotFoundException | SecurityException error) {
            finishChooser(null, false);
            Toast.makeText(this, "Не удалось открыть выбор файла", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (updates.onResult(requestCode) || game.onResult(requestCode)) {
            return;
        }
        if (requestCode != PICK_FILE || chooserCallback == null) {
            return;
        }
        // A cancelled pick, or a page that failed or changed while the picker was open, gets null.
        if (resultCode != RESULT_OK || !currentPageIsTrusted()) {
            finishChooser(null, false);
            return;
        }
        // A non-empty capture file means the camera produced the photo, so it is returned and
        // kept. An empty file means a document was chosen instead.
        boolean camera = cameraFile != null && cameraFile.length() > 0;
        if (camera) {
            finishChooser(new Uri[]{cameraUri}, true);
            return;
        }

        // LinkedHashSet drops duplicate URIs and keeps pick order. The clip loop stops once 20 are
        // held, and the single data URI counts toward that limit.
        Set<Uri> selected = new LinkedHashSet<>();
        if (data != null) {
            addChosenUri(selected, data.getData());
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int index = 0; index < clip.getItemCount() && selected.size() < 20; index++) {
                    addChosenUri(selected, clip.getItemAt(index).getUri());
                }
            }
        }
        // An empty selection is reported as null rather than as an empty array.
        finishChooser(selected.isEmpty() ? null : selected.toArray(new Uri[0]), false);
    }

    /**
     * Keeps only content URIs that are not from this app's own capture provider and that carry a
     * read grant for this process.
     */
    private void addChosenUri(Set<Uri> output, Uri uri) {
        if (uri == null || !"content".equals(uri.getScheme())
                || CameraReceiptProvider.authority(this).equals(uri.getAuthority())) {
            return;
        }
        if (checkUriPermission(uri, android.os.Process.myPid(), android.os.Process.myUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            output.add(uri);
        }
    }

    /**
     * The field is cleared before the callback runs, so a nested call cannot answer it twice. The
     * camera grant is always revoked, and the capture file is deleted unless keepCapture is set.
     */
    private void finishChooser(Uri[] result, boolean keepCapture) {
        ValueCallback<Uri[]> callback = chooserCallback;
        chooserCallback = null;
        if (cameraUri != null) {
            revokeUriPermission(cameraUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        if (!keepCapture && cameraFile != null) {
            cameraFile.delete();
        }
        cameraFile = null;
        cameraUri = null;
        if (callback != null) {
            callback.onReceiveValue(result);
        }
    }

    private static boolean validSession(String session) {
        // Exactly 64 lowercase hex characters.
        return session != null && session.matches("[a-f0-9]{64}");
    }

    /**
     * Both arguments go through JSONObject.quote, so they reach the page as string literals.
     * Nothing happens if currentPageIsTrusted fails or the page defines no nativeStatus.
     */
    void report(String event, String value) {
        if (isFinishing() || isDestroyed() || !currentPageIsTrusted()) {
            return;
        }
        web.evaluateJavascript("window.nativeStatus && window.nativeStatus("
                + JSONObject.quote(event) + "," + JSONObject.quote(value) + ")", null);
    }

    void sendUpdate(JSONObject state) {
        if (isFinishing() || isDestroyed() || !currentPageIsTrusted()) {
            return;
        }
        // The JSON text of state is spliced in as an object literal argument.
        web.evaluateJavascript(
                "window.welrafenUpdate && window.welrafenUpdate(" + state.toString() + ")", null);
    }

    /**
     * Order matters: updates.back may consume the press, then any error panel is hidden, then
     * WebView history is used. On an accepted page with no history, appBack decides; any result
     * other than the JSON text true closes the activity.
     */
    private void navigateBack() {
        if (updates.back()) {
            return;
        }
        if (offlinePanel.getVisibility() == View.VISIBLE) {
            offlinePanel.setVisibility(View.GONE);
        }
        if (web.canGoBack()) {
            web.goBack();
        } else if (currentPageIsTrusted()) {
            web.evaluateJavascript("window.appBack && window.appBack()",
                    result -> {
                        if (!"true".equals(result)) {
                            finish();
                        }
                    });
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        web.saveState(outState);
        outState.putString("retryUrl", retryUrl);
        // onCreate reads pageFailed to choose a fresh load over restoreState.
        outState.putBoolean("pageFailed", pageFailed);
    }

    @Override
    protected void onPause() {
        // Updates and game are told first, and cookies are written out before the WebView pauses.
        updates.background();
        game.background();
        CookieManager.getInstance().flush();
        web.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) {
            web.onResume();
            // The process flag is set here, and checkOnFirstResume is passed once and then
            // cleared, so only the first resume after creation can carry true. game.foreground is
            // skipped while updates.blocksApp() is true.
            updateCheckStartedInProcess = true;
            updates.foreground(checkOnFirstResume);
            if (!updates.blocksApp()) {
                game.foreground();
            }
            checkOnFirstResume = false;
            if (currentPageIsTrusted()) {
                web.evaluateJavascript("window.appResume && window.appResume()", null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The pending chooser is answered and its capture deleted before the WebView is destroyed.
        finishChooser(null, false);
        localPage = false;
        game.close();
        updates.close();
        root.removeView(web);
        web.destroy();
        super.onDestroy();
    }

    /**
     * JavaScript calls these on a background thread, so most methods validate their arguments
     * there, then post to the UI thread and check currentPageIsTrusted again before acting.
     */
    public final class WebBridge {
        @JavascriptInterface
        public int version() {
            return Integer.MAX_VALUE;
        }

        @JavascriptInterface
        public String appVersion() {
            // Returns updates.installedName unchanged.
            return updates.installedName;
        }

        @JavascriptInterface
        public long gameVersion() {
            return game.installedVersion();
        }

        @JavascriptInterface
        public void checkGameVersion() {
            trustedUpdate(game::checkVersion);
        }

        @JavascriptInterface
        public void updateReady() {
            trustedUpdate(updates::publish);
        }

        @JavascriptInterface
        public void updateCheck() {
            trustedUpdate(updates::checkNow);
        }

        @JavascriptInterface
        public void updateDownload() {
            trustedUpdate(updates::download);
        }

        @JavascriptInterface
        public void updateInstall() {
            trustedUpdate(updates::install);
        }

        @JavascriptInterface
        public void updateBack() {
            trustedUpdate(updates::back);
        }

        /**
         * The check runs on the UI thread at the moment the action runs, not when script called,
         * so a page that navigated away in between is ignored.
         */
        private void trustedUpdate(Runnable action) {
            runOnUiThread(() -> {
                if (currentPageIsTrusted()) {
                    action.run();
                }
            });
        }

        @JavascriptInterface
        public void update(String url, String sha256) {
            runOnUiThread(() -> report("update", "Обновление сейчас недоступно."));
        }

        @JavascriptInterface
        public void telegram(String url) {
            // Accepts only https links on the t.me host, at most 2048 characters long. Unlike
            // navigation, tg: links from script are refused.
            if (url == null || url.length() > 2048) {
                return;
            }
            Uri uri = Uri.parse(url);
            if (!isHttps(uri) || !"t.me".equalsIgnoreCase(uri.getHost())) {
                return;
            }
            runOnUiThread(() -> {
                if (currentPageIsTrusted()) {
                    openTelegram(uri);
                }
            });
        }

        @JavascriptInterface
        public void play(String session, String language) {
            runOnUiThread(() -> {
                if (!currentPageIsTrusted()) {
                    return;
                }
                // While updates.blocksApp() is true, the update state is republished instead of
                // starting the game. A malformed session makes the page receive game and signIn
                // through report.
                if (updates.blocksApp()) {
                    updates.publish();
                    return;
                }
                if (validSession(session)) {
                    game.play(session, language);
                } else {
                    report("game", "signIn");
                }
            });
        }

        @JavascriptInterface
        public void receipt(String receiptId, String session) {
            // The id must be a decimal number of at most 19 digits with no leading zero, such as
            // 1024. It is passed to ReceiptActivity as a string extra together with the session.
            if (receiptId == null || !receiptId.matches("[1-9][0-9]{0,18}") || !validSession(session)) {
                return;
            }
            runOnUiThread(() -> {
                if (currentPageIsTrusted()) {
                    startActivity(new Intent(MainActivity.this, ReceiptActivity.class)
                            .putExtra("receipt", receiptId)
                            .putExtra("session", session));
                }
            });
        }

        @JavascriptInterface
        public void walletReceipt(String token, String session) {
            // Uses the same receipt extra key as receipt, told apart only by wallet set to true;
            // the token must be exactly 32 lowercase hex characters.
            if (token == null || !token.matches("[a-f0-9]{32}") || !validSession(session)) {
                return;
            }
            runOnUiThread(() -> {
                if (currentPageIsTrusted()) {
                    startActivity(new Intent(MainActivity.this, ReceiptActivity.class)
                            .putExtra("receipt", token)
                            .putExtra("session", session)
                            .putExtra("wallet", true));
                }
            });
        }

        @JavascriptInterface
        public boolean copyCard(String number) {
            // Runs directly on the bridge thread and returns its result to script. The number must
            // be exactly 16 digits, with no spaces or dashes.
            if (!localPage || number == null || !number.matches("[0-9]{16}")) {
                return false;
            }
            ClipboardManager clipboard = getSystemService(ClipboardManager.class);
            if (clipboard == null) {
                return false;
            }
            ClipData clip = ClipData.newPlainText("Номер карты", number);
            // Marks the clip as sensitive content.
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(extras);
            try {
                clipboard.setPrimaryClip(clip);
                return true;
            } catch (SecurityException error) {
                return false;
            }
        }
    }
}
