/*
 * Turns a container-restart broadcast into a notification shown inside that container's user. The
 * receiver stores the context in mContext, resolves a display name for the container, and posts a
 * big-text notification. Tapping it opens StoragePolicyUpdateDialog. Other actions are only
 * logged.
 */
package com.sec.knox.containeragent2.detector;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PersonaManager;
import android.os.UserHandle;

import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.StoragePolicyUpdateDialog;
import com.sec.knox.containeragent2.ui.settings.Utils;

public class KnoxCommonReceiver extends BroadcastReceiver {

    /**
     * Set at the start of each onReceive call and read by sendRestartNotification, so it must be
     * assigned before that call.
     */
    private Context mContext = null;

    public KnoxCommonReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        mContext = context;
        KnoxLog.d("KnoxCommonReceiver", "onReceive " + action);
        if ("com.sec.knox.container.need.restart".equals(action)) {
            // A missing "containerId" extra gives -1, which fails the check below, so no
            // notification is posted.
            int personaId = intent.getIntExtra("containerId", -1);
            KnoxLog.d("KnoxCommonReceiver", "INTENT_CONTAINER_NEED_RESTART personaId-" + personaId);
            // Only ids of 100 or more are notified; for example, 0 or -1 are dropped.
            if (personaId >= 100) {
                sendRestartNotification(personaId);
            }
        }
    }

    private void sendRestartNotification(int personaId) {
        KnoxLog.d("KnoxCommonReceiver", "knox security policy update noti");
        // "KNOX" is used in every string below when the persona service is unavailable.
        String ECName = "KNOX";
        if (mContext == null) {
            KnoxLog.d("KnoxCommonReceiver", "context is null. so can't display notification.");
            return;
        }

        PersonaManager mPersona = (PersonaManager) mContext.getSystemService("persona");
        if (mPersona != null) {
            if (mPersona != null) {
                // Containers that report isECContainer take their name from getECName; all others
                // use the persona name.
                if (mPersona.isECContainer(personaId)) {
                    ECName = mPersona.getECName(personaId);
                } else {
                    ECName = PersonaManager.getPersonaName(mContext, personaId);
                }
            }
        }

        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        String description;
        String title;
        Intent intent = new Intent(mContext, StoragePolicyUpdateDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent restartDialogIntent = PendingIntent.getActivity(mContext,
                1001, intent, PendingIntent.FLAG_ONE_SHOT);
        // Cancelling id 1001 first removes any earlier restart notification, so at most one is
        // shown from this path.
        notificationManager.cancel(1001);
        // build big notification
        if (Utils.isVZWPhone(mContext)) {
            // The container name is passed twice, so both message strings take two name arguments;
            // the Utils.isVZWPhone branch differs only in which resource is formatted.
            description = String.format(mContext.getString(R.string.container_restart_msg_vzw), ECName,
                    ECName);
        } else {
            description = String.format(mContext.getString(R.string.container_restart_msg), ECName, ECName);
        }

        title = String.format(mContext.getString(R.string.container_restart_title), ECName);
        builder = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.security_indicator_icon_new).setTicker(title).setContentTitle(title)
                .setContentText(description).setStyle(new Notification.BigTextStyle().bigText(description))
                .setContentIntent(restartDialogIntent).setAutoCancel(true);
        Notification notification = builder.build();
        // Posting for UserHandle(personaId) shows the notification in the container's user rather
        // than in the user that received the broadcast.
        notificationManager.notifyAsUser(null, 1001, notification, new UserHandle(
                personaId));
    }
}
