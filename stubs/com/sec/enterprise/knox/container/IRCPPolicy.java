/*
 * Stand-in for the device's vendor framework binder interface IRCPPolicy (service "mum_container_rcp_policy");
 * its stand-in binder is in android.os.PersonaDeviceServices and reads PersonaDeviceState.
 */
package com.sec.enterprise.knox.container;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.app.enterprise.ContextInfo;

public interface IRCPPolicy extends IInterface {
    boolean getAllowChangeDataSyncPolicy(ContextInfo contextInfo, String app, String property) throws RemoteException;

    abstract class Stub extends Binder implements IRCPPolicy {
        private static final String DESCRIPTOR = "com.sec.enterprise.knox.container.IRCPPolicy";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRCPPolicy asInterface(IBinder obj) {
            return obj == null ? null : (IRCPPolicy) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
