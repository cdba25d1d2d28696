/*
 * Stand-in for the device's vendor framework class EnterpriseKnoxManager. Its container managers
 * keep their state in android.os.PersonaDeviceState.
 */
package com.sec.enterprise.knox;

import android.content.Context;

import com.sec.enterprise.knox.container.KnoxContainerManager;

public class EnterpriseKnoxManager {
    private static final EnterpriseKnoxManager INSTANCE = new EnterpriseKnoxManager();

    public static EnterpriseKnoxManager getInstance() {
        return INSTANCE;
    }

    public KnoxContainerManager getKnoxContainerManager(Context context, int containerId) {
        return new KnoxContainerManager();
    }
}
