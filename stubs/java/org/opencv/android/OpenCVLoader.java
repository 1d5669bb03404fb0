// Stand-in for OpenCV's Android loader, whose native build can't load on this host: it loads the
// desktop native library that org.openpnp:opencv carries for this machine instead.
package org.opencv.android;

public class OpenCVLoader {
    private static boolean loaded;

    /** Loads OpenCV's native library; true when it is loaded. */
    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return loaded;
    }
}
