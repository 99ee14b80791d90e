/*
 * Robolectric tests of how the main WebView's client routes links, handles load failures and
 * renderer crashes, and treats back presses and saved state. Every test launches a fresh Host with
 * activity checking on, so starting an activity succeeds only when an app added through install
 * resolves the intent. host.started then returns that intent, or null when nothing was started.
 * The failure panel is the root's last child, with the title at index 1 and the retry button at
 * index 2; panelTitle reads "" while the panel is hidden.
 */
package kz.welrafen.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import stub.Host;
import stub.RecordingWebView;
import stub.Request;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final SslCertificate CERTIFICATE =
            new SslCertificate("cdn.example", "Stub", new Date(0), new Date(0));
    private Host host;

    @Before
    public void launch() {
        // With checking on, an unresolvable intent fails instead of being recorded, which the
        // toast cases rely on.
        shadowOf(app).checkActivities(true);
        host = Host.launch();
    }

    /** Installs an app whose activity opens VIEW links of this scheme (and host). */
    private static void install(String packageName, String scheme, String authority) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        // A null authority lets the filter match any host of the scheme.
        if (authority != null) filter.addDataAuthority(authority, null);
        Host.install(packageName, filter);
    }

    private boolean navigate(String url, boolean mainFrame) {
        // True means the client took the URL away from the WebView, whether it was opened
        // elsewhere or dropped.
        return host.client().shouldOverrideUrlLoading(host.web(), new Request(url, mainFrame));
    }

    private LinearLayout panel() {
        ViewGroup root = (ViewGroup) host.web().getParent();
        // The panel is found by position, so it must stay the last child of the WebView's parent.
        return (LinearLayout) root.getChildAt(root.getChildCount() - 1);
    }

    private String panelTitle() {
        return panel().getVisibility() == View.VISIBLE ? ((TextView) panel().getChildAt(1)).getText().toString() : "";
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        };
    }

    @Test
    public void linksGoToTelegramABrowserOrNowhere() {
        // The home page loads in place.
        assertFalse(navigate(SiteConfig.HOME, true));
        install("org.thunderdog.challegram", "tg", null);
        assertTrue(navigate("https://t.me/my_bot?start=abc", true));
        Intent telegram = host.started();
        assertEquals("org.thunderdog.challegram", telegram.getPackage());
        assertEquals(Uri.parse("tg://resolve?domain=my_bot&start=abc"), telegram.getData());

        // Once an app claims https links on t.me, https t.me links go to it, while tg links still
        // go to the tg client.
        install("org.telegram.messenger.web", "https", "t.me");
        assertTrue(navigate("https://t.me/my_bot", true));
        assertEquals("org.telegram.messenger.web", host.started().getPackage());
        assertTrue(navigate("tg://resolve?domain=my_bot", true));
        assertEquals("org.thunderdog.challegram", host.started().getPackage());

        // With no browser installed the link is consumed, nothing starts and a toast explains it.
        assertTrue(navigate("https://example.com/page", true));
        assertNull(host.started());
        assertEquals("Не удалось открыть ссылку", ShadowToast.getTextOfLatestToast());
        install("com.browser", "https", null);
        assertTrue(navigate("https://example.com/page", true));
        Intent outside = host.started();
        // Without a package, the system picks the browser.
        assertNull(outside.getPackage());
        assertEquals(Uri.parse("https://example.com/page"), outside.getData());

        // http, intent and javascript URLs are all taken from the WebView.
        for (String dropped : new String[] {"http://example.com/", "intent://x#Intent;end", "javascript:alert(1)"}) {
            assertTrue(navigate(dropped, true));
        }
        // Links in subframes are consumed as well and open nothing.
        assertTrue(navigate("https://example.com/frame", false));
        assertNull(host.started());
    }

    @Test
    public void telegramLinksWithoutAClientGoToTheBrowserOrAToast() {
        install("com.browser", "https", null);
        assertTrue(navigate("https://t.me/my_bot", true));
        Intent outside = host.started();
        assertNull(outside.getPackage());
        assertEquals(Uri.parse("https://t.me/my_bot"), outside.getData());
        assertTrue(navigate("tg://resolve?domain=my_bot", true));
        assertNull(host.started());
        // tg links have no browser fallback, so without a client only a toast appears.
        assertEquals("Установите Telegram, чтобы открыть ссылку", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainFrameFailuresShowThePanelAndRetryReloads() {
        // A subresource failure and a main-frame 404 both leave the panel hidden; the 503 below
        // shows it.
        host.client().onReceivedError(host.web(), new Request("https://cdn.example/app.js", false), error());
        host.client().onReceivedHttpError(host.web(), new Request(SiteConfig.HOME, true),
                new WebResourceResponse("text/html", "UTF-8", 404, "Not found", Map.of(),
                        new ByteArrayInputStream(new byte[0])));
        assertEquals("", panelTitle());

        host.client().onReceivedHttpError(host.web(), new Request(SiteConfig.HOME, true),
                new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", Map.of(),
                        new ByteArrayInputStream(new byte[0])));
        assertEquals("Сайт временно недоступен", panelTitle());
        // While the failure shows, the bridge does nothing.
        host.bridge().update("https://updates.example/x.apk", "00");
        assertTrue(host.last("nativeStatus").isEmpty());

        ((ViewGroup) panel()).getChildAt(2).performClick();
        assertEquals("", panelTitle());

        host.client().onReceivedError(host.web(), new Request(SiteConfig.HOME, true), error());
        assertEquals("Нет соединения", panelTitle());

        // The handler records cancel so the test can confirm that the SSL error was refused.
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        };
        host.loadPage();
        // An SSL error on a subresource is cancelled without showing the panel.
        host.client().onReceivedSslError(host.web(), handler,
                new SslError(SslError.SSL_UNTRUSTED, CERTIFICATE, "https://cdn.example/a.js"));
        assertTrue(cancelled[0]);
        assertEquals("", panelTitle());
        // The same error on the home URL shows the panel.
        host.client().onReceivedSslError(host.web(), handler,
                new SslError(SslError.SSL_UNTRUSTED, CERTIFICATE, SiteConfig.HOME));
        assertEquals("Не удалось установить защищённое соединение", panelTitle());
    }

    @Test
    public void rendererCrashBuildsANewWebViewUnderThePanel() {
        WebView dead = host.web();
        // Returning true reports the crash as handled. The dead view is destroyed and replaced,
        // and the new one loads nothing until retry loads HOME with the bridge attached.
        assertTrue(host.client().onRenderProcessGone(dead, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertTrue(((RecordingWebView) Shadow.extract(dead)).wasDestroyCalled());
        assertNotSame(dead, host.web());
        assertEquals("Экран временно недоступен", panelTitle());
        assertNull(host.web().getUrl());
        ((ViewGroup) panel()).getChildAt(2).performClick();
        assertEquals(SiteConfig.HOME, host.web().getUrl());
        assertTrue(host.bridge() != null);
    }

    @Test
    public void backHidesThePanelThenGoesBackThenAsksThePage() {
        host.loadPage();
        // The first back press only hides the failure panel and goes back once in history.
        host.client().onReceivedError(host.web(), new Request(SiteConfig.HOME, true), error());
        host.activity().onBackPressed();
        assertEquals("", panelTitle());
        assertEquals(1, host.shadow().getGoBackInvocations());
        // onPageStarted marks the navigation as settled, so the next back asks the page.
        host.client().onPageStarted(host.web(), host.web().getUrl(), null);

        host.activity().onBackPressed();
        // The page's appBack answer decides: "true" keeps the activity open, and "null" lets it
        // finish.
        assertEquals("window.appBack && window.appBack()", host.shadow().getLastEvaluatedJavascript());
        host.shadow().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(host.activity().isFinishing());
        host.activity().onBackPressed();
        host.shadow().getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(host.activity().isFinishing());
    }

    @Test
    public void savedStateRestoresHistoryWithoutANewLoad() {
        host.loadPage();
        Bundle state = new Bundle();
        // The bundle saved after loadPage carries two history entries, which the new activity
        // restores with HOME current.
        host.controller.saveInstanceState(state);
        Host again = new Host(Robolectric.buildActivity(MainActivity.class).setup(state));
        assertEquals(2, again.web().copyBackForwardList().getSize());
        assertEquals(SiteConfig.HOME, again.web().getUrl());
    }
}
