/*
 * Stand-in for the device's vendor framework binder interface IUcmService (service
 * "com.samsung.ucs.ucsservice"); its stand-in binder is in android.os.PersonaDeviceServices and reads PersonaDeviceState.
 */
package com.sec.enterprise.knox.ucm.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IUcmService extends IInterface {
    String getKeyguardStorageForCurrentUser(int userId) throws RemoteException;

    abstract class Stub extends Binder implements IUcmService {
        private static final String DESCRIPTOR = "com.sec.enterprise.knox.ucm.core.IUcmService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUcmService asInterface(IBinder obj) {
            return obj == null ? null : (IUcmService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
