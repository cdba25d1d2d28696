/*
 * Stand-in for the device's vendor framework binder interface ISAccountCallback (the bridge service's
 * answer to an account check).
 */
package android.content;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISAccountCallback extends IInterface {
    void sAccountCallback(boolean result) throws RemoteException;

    abstract class Stub extends Binder implements ISAccountCallback {
        private static final String DESCRIPTOR = "android.content.ISAccountCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISAccountCallback asInterface(IBinder obj) {
            return obj == null ? null : (ISAccountCallback) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
