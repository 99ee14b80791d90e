/*
 * Stand-in for Android's package parser, which Robolectric lacks: a shadow of the app's package
 * manager whose getPackageArchiveInfo answers, for a file at any path, the PackageInfo that a test
 * or run registered for that file's bytes (as a parser would read it from them). Files that were
 * not registered this way go on to Robolectric's own lookup by path (setPackageArchiveInfo).
 */
package stub;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveParser extends ShadowApplicationPackageManager {
    private static final Map<String, PackageInfo> BY_CONTENT = new ConcurrentHashMap<>();

    /** Registers what the package parser reads from an APK file that holds these bytes. */
    public static void register(File apk, PackageInfo info) throws Exception {
        BY_CONTENT.put(StubServer.sha256(apk), info);
    }

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        try {
            PackageInfo info = BY_CONTENT.get(StubServer.sha256(new File(path)));
            if (info != null) return info;
        } catch (Exception unreadable) {
            return null;
        }
        return super.getPackageArchiveInfo(path, flags);
    }
}
