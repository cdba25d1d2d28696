/*
 * Stand-in for the device's vendor framework binder interface IKnoxContainerManager (service
 * "mum_container_policy"); its stand-in binder is in android.os.PersonaDeviceServices and reads PersonaDeviceState.
 */
package com.sec.enterprise.knox.container;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IKnoxContainerManager extends IInterface {
    boolean isSettingsOptionEnabledInternal(int userId, String option, boolean defaultValue) throws RemoteException;

    abstract class Stub extends Binder implements IKnoxContainerManager {
        private static final String DESCRIPTOR = "com.sec.enterprise.knox.container.IKnoxContainerManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IKnoxContainerManager asInterface(IBinder obj) {
            return obj == null ? null : (IKnoxContainerManager) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
