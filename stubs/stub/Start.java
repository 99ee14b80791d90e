/*
 * The start: the shortest launcher that runs the app in its host. With the stand-in servers up
 * (StubServer, serving the installed build as the latest release), it launches MainActivity in
 * Robolectric as Android would (create, start, resume, the page load) and prints what the app
 * did: the URL that it loaded, what its WebView client served for it, and what it sent to the page.
 * Run it with: mvn -q test-compile exec:exec
 */
package stub;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        StubServer.clear();
        StubServer.put("app/release.json", "{\"versionCode\":1,\"versionName\":\"1.0.0\"}".getBytes());
        StubServer.put("app/client-1.0.0.apk", new byte[4096]);
        StubServer.start();

        Host host = new Host();
        System.out.println("Loaded: " + host.web().getUrl());
        WebResourceResponse page = host.loadPage();
        System.out.println("Served: " + page.getMimeType() + " "
                + page.getData().readAllBytes().length + " bytes " + page.getResponseHeaders());
        host.awaitUpdateCheck();
        for (String script : host.scripts()) System.out.println("Sent: " + script);
        host.controller.pause().stop().destroy();
        StubServer.stop();
    }
}
