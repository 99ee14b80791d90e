/*
 * The host's part, as Android and its WebView would play it, in Robolectric: launches MainActivity
 * (create, start, resume), plays the page load through the WebView client, hands out the Native
 * bridge that the page's script would call, reads what the app sent to the page, and runs the main
 * looper while the app's workers finish.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.function.BooleanSupplier;

import kz.welrafen.online.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

public final class Host {
    public final ActivityController<MainActivity> controller;

    public Host() {
        this(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Hosts an activity that the caller has taken through its lifecycle. */
    public Host(ActivityController<MainActivity> controller) {
        this.controller = controller;
    }

    /** Launches MainActivity, plays its page load and waits for the update check that it starts. */
    public static Host launch() {
        Host host = new Host();
        host.loadPage();
        host.awaitUpdateCheck();
        return host;
    }

    public MainActivity activity() {
        return controller.get();
    }

    public WebView web() {
        ViewGroup content = activity().findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    public RecordingWebView shadow() {
        return Shadow.extract(web());
    }

    public WebViewClient client() {
        return shadow().getWebViewClient();
    }

    /**
     * Plays the load of the page that the WebView was told to load, which enters its history;
     * returns what was served.
     */
    public WebResourceResponse loadPage() {
        String url = web().getUrl();
        WebResourceResponse page = client().shouldInterceptRequest(web(), new Request(url, true));
        shadow().pushEntryToHistory(url);
        client().onPageStarted(web(), url, null);
        client().onPageFinished(web(), url);
        return page;
    }

    public MainActivity.WebBridge bridge() {
        return (MainActivity.WebBridge) shadow().getJavascriptInterface("Native");
    }

    /** The next activity that the app started, or null when there is none. */
    public Intent started() {
        return shadowOf(activity()).getNextStartedActivity();
    }

    public List<String> scripts() {
        return shadow().scripts;
    }

    /** Runs the main looper until the update check that is running has reported to the page. */
    public void awaitUpdateCheck() {
        await(() -> last("welrafenUpdate").contains("\"updateCheckRunning\":false"));
    }

    /** Installs another app with an activity for this intent filter (and the default category). */
    public static void install(String packageName, IntentFilter filter) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(component);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(component, filter);
    }

    /** The last script that called window.NAME, or "" when there is none. */
    public String last(String name) {
        for (int index = scripts().size() - 1; index >= 0; index--) {
            if (scripts().get(index).contains("window." + name + "(")) return scripts().get(index);
        }
        return "";
    }

    /** Runs the main looper until done holds, for at most 20 seconds. */
    public static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException stop) {
                throw new AssertionError(stop);
            }
        }
    }
}
