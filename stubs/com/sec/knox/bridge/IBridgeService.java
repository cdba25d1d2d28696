/*
 * Stand-in for the device's vendor framework binder interface IBridgeService (the bridge service bound
 * with action "com.samsung.knox.bridgeservice"); its stand-in is BridgeServiceStandIn.
 */
package com.sec.knox.bridge;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.content.ISAccountCallback;

public interface IBridgeService extends IInterface {
    void checkSAccount(String account, ISAccountCallback callback) throws RemoteException;

    void checkSAccountPassword(String password, ISAccountCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IBridgeService {
        private static final String DESCRIPTOR = "com.sec.knox.bridge.IBridgeService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * asInterface gives null for a remote binder, unlike an AIDL-generated Stub, which wraps
         * it in a Proxy.
         */
        public static IBridgeService asInterface(IBinder obj) {
            return obj == null ? null : (IBridgeService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
