/*
 * Passes main-thread work on to Util.executeOnMainThread unchanged.
 */
package jp.co.obbetec.konnect;

class FileLoadUtils {
    private FileLoadUtils() {
    }

    static void executeOnMainThread(Runnable runnable) {
        Util.executeOnMainThread(runnable);
    }
}
