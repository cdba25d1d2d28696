/*
 * Stand-in for the device's vendor framework binder interface IClientCertificateManager (service
 * "knox_ccm_policy"); its stand-in binder is in android.os.PersonaDeviceServices and reads PersonaDeviceState.
 */
package com.sec.enterprise.knox.ccm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.app.enterprise.ContextInfo;

public interface IClientCertificateManager extends IInterface {
    String getCCMVersion() throws RemoteException;

    boolean isCCMEmptyForKeyChain(ContextInfo contextInfo) throws RemoteException;

    abstract class Stub extends Binder implements IClientCertificateManager {
        private static final String DESCRIPTOR = "com.sec.enterprise.knox.ccm.IClientCertificateManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * asInterface gives null for a remote binder, unlike an AIDL-generated Stub, which wraps
         * it in a Proxy.
         */
        public static IClientCertificateManager asInterface(IBinder obj) {
            return obj == null ? null : (IClientCertificateManager) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
