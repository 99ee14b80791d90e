/*
 * Stand-in for the request object that a WebView hands to its client: a URL, whether it is for
 * the main frame, and a GET with no headers.
 */
package stub;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

public final class Request implements WebResourceRequest {
    private final Uri url;
    private final boolean mainFrame;

    public Request(String url, boolean mainFrame) {
        this.url = Uri.parse(url);
        this.mainFrame = mainFrame;
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return mainFrame; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return true; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
}
