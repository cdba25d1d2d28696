/*
 * Stand-in for the device's vendor framework class ContextInfo (the caller of an enterprise
 * policy call).
 */
package android.app.enterprise;

public class ContextInfo {
    private final int mCallerUid;

    public ContextInfo(int callerUid) {
        mCallerUid = callerUid;
    }
}
