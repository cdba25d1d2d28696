/*
 * Stand-in for the device's vendor bridge service (bound with action
 * "com.samsung.knox.bridgeservice"; the test host makes that binding reach this service's
 * binder). It checks the container's account and its password against
 * PersonaDeviceState.samsungAccounts / samsungAccountPasswords of the process's user.
 */
package com.sec.knox.bridge;

import android.app.Service;
import android.content.ISAccountCallback;
import android.content.Intent;
import android.os.IBinder;
import android.os.PersonaDeviceState;
import android.os.RemoteException;
import android.os.UserHandle;

public class BridgeServiceStandIn extends Service {

    private final IBridgeService.Stub binder = new IBridgeService.Stub() {
        @Override
        public void checkSAccount(String account, ISAccountCallback callback) throws RemoteException {
            String stored = PersonaDeviceState.samsungAccounts.get(UserHandle.myUserId());
            callback.sAccountCallback(stored != null && stored.equals(account));
        }

        @Override
        public void checkSAccountPassword(String password, ISAccountCallback callback) throws RemoteException {
            String stored = PersonaDeviceState.samsungAccountPasswords.get(UserHandle.myUserId());
            callback.sAccountCallback(stored != null && stored.equals(password));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
