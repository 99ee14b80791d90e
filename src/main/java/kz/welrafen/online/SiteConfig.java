/*
 * Holds the start page address; the private constructor prevents instances.
 */
package kz.welrafen.online;

final class SiteConfig {
    static final String HOME = "https://appassets.androidplatform.net/index.html";

    private SiteConfig() {
    }
}
