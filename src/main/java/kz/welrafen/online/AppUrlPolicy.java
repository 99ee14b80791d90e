/*
 * Static checks that decide which URL strings the shell accepts: the app's index document, local
 * asset files on the assets host, and HTTPS requests to the update service host. Each check starts
 * from one shared parse that rejects anything that is not plain HTTPS on the default port.
 */
package kz.welrafen.online;

import java.net.URI;

/** URL policy for the app document, local resources and network requests accepted by the shell. */
final class AppUrlPolicy {
    private AppUrlPolicy() {}

    private static URI secure(String value) {
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                && uri.getRawUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443) ? uri : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Exactly /index.html on the assets host, with no query.
     */
    static boolean document(String value) {
        URI uri = secure(value);
        return uri != null && "appassets.androidplatform.net".equalsIgnoreCase(uri.getHost())
            && "/index.html".equals(uri.getRawPath()) && uri.getRawQuery() == null;
    }

    /**
     * Only one lowercase path segment with an allowed extension: "/app-2.js" passes, while
     * "/sub/app.js" and "/App.js" fail.
     */
    static boolean localResource(String value) {
        URI uri = secure(value);
        return uri != null && "appassets.androidplatform.net".equalsIgnoreCase(uri.getHost())
            && uri.getRawQuery() == null && uri.getRawPath() != null
            && uri.getRawPath().matches("/[a-z0-9-]+\\.(html|css|js|webp)");
    }

    /**
     * Any path or query on the service host is accepted.
     */
    static boolean network(String value) {
        URI uri = secure(value);
        return uri != null && "service-host.example".equalsIgnoreCase(uri.getHost());
    }
}
