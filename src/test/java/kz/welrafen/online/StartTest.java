/*
 * Checks, without the server, how MainActivity's WebView client serves the app's own page. The
 * WebView starts at SiteConfig.HOME, whose main-frame load gets HTML with a
 * Content-Security-Policy and no caching, and app.js from the same asset host comes back as script
 * without that header. The update manifest's host is left to the network, while a nested path, a
 * missing asset or another host such as cdn.example gets an empty 404.
 */
package kz.welrafen.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Host;
import stub.Request;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static String body(WebResourceResponse response) throws Exception {
        // readAllBytes drains the response stream, so each response here is read once.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void startLoadsHomeFromAssetsAndFiltersRequests() throws Exception {
        Host host = new Host();
        // new Host() only sets the URL; the load itself is played by loadPage below.
        assertEquals(SiteConfig.HOME, host.web().getUrl());
        assertEquals(R.style.WrapperTheme, (int) shadowOf(host.activity()).callGetThemeResId());

        WebResourceResponse page = host.loadPage();
        assertEquals("text/html", page.getMimeType());
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        assertTrue(body(page).contains("<script src=\"app.js\""));

        WebResourceResponse script = host.client().shouldInterceptRequest(host.web(),
                new Request("https://appassets.androidplatform.net/app.js", false));
        assertEquals("application/javascript", script.getMimeType());
        // The policy header is set only on the main-frame page, not on the script it pulls in.
        assertNull(script.getResponseHeaders().get("Content-Security-Policy"));
        assertTrue(body(script).contains("window.welrafenUpdate"));

        // Null tells the WebView to fetch the update manifest from the network itself.
        assertNull(host.client().shouldInterceptRequest(host.web(),
                new Request("https://service-host.example/app/version.json", false)));
        for (String refused : new String[] {"https://appassets.androidplatform.net/sub/app.js",
                "https://appassets.androidplatform.net/missing.js", "https://cdn.example/app.js"}) {
            WebResourceResponse empty = host.client().shouldInterceptRequest(host.web(), new Request(refused, false));
            // Each refusal is a 404 with an empty body rather than null, so the WebView never goes
            // to the network for it.
            assertEquals(404, empty.getStatusCode());
            assertEquals("", body(empty));
        }
    }
}
