/*
 * Stand-in for the device's vendor framework class android.util.secutil.Log; writes to
 * android.util.Log.
 */
package android.util.secutil;

public class Log {

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }
}
