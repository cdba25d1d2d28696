/*
 * Device-admin receiver whose five callbacks each run the base-class handler and then log the
 * event name under the "ContainerAgent2" tag. It adds no behaviour of its own beyond that log
 * line.
 */
package com.sec.knox.containeragent2.detector;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.knox.containeragent2.KnoxLog;

public class KnoxDeviceAdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        // The base handler runs first in every callback here, so the log entry follows whatever
        // DeviceAdminReceiver does for the event.
        super.onEnabled(context, intent);
        KnoxLog.d("ContainerAgent2", "onEnabled");
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        KnoxLog.d("ContainerAgent2", "onDisabled");
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        super.onPasswordChanged(context, intent);
        KnoxLog.d("ContainerAgent2", "onPasswordChanged");
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        super.onPasswordFailed(context, intent);
        KnoxLog.d("ContainerAgent2", "onPasswordFailed");
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        super.onPasswordSucceeded(context, intent);
        KnoxLog.d("ContainerAgent2", "onPasswordSucceeded");
    }

}
