/*
 * Stand-in for the device's vendor framework binder interface IFingerprintClient (a client of the
 * fingerprint service). The registered clients are kept in android.os.PersonaDeviceState.fingerprintClients.
 */
package com.samsung.android.fingerprint;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFingerprintClient extends IInterface {
    void onFingerprintEvent(FingerprintEvent event) throws RemoteException;

    abstract class Stub extends Binder implements IFingerprintClient {
        private static final String DESCRIPTOR = "com.samsung.android.fingerprint.IFingerprintClient";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFingerprintClient asInterface(IBinder obj) {
            return obj == null ? null : (IFingerprintClient) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
