/*
 * Sends the com.sec.knox.container.need.restart broadcast and follows the notice it produces for
 * container 100 through to StoragePolicyUpdateDialog and its OK button. notifications is the
 * shadow of the app's notification manager; besides the notifications, it answers which user each
 * one was posted for.
 */
package com.sec.knox.containeragent2.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.PersonaDeviceState;
import android.os.UserHandle;

import com.sec.knox.containeragent2.host.AsUserShadowNotificationManager;
import com.sec.knox.containeragent2.ui.StoragePolicyUpdateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KnoxCommonReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AsUserShadowNotificationManager notifications =
            Shadow.extract(app.getSystemService(Context.NOTIFICATION_SERVICE));

    private void restartFor(int containerId) {
        // Container 100 is registered whatever id is sent, so sending 99 asks about an id below
        // that container.
        PersonaDeviceState.addContainer(100, "Work");
        app.sendBroadcast(new Intent("com.sec.knox.container.need.restart").putExtra("containerId", containerId));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void restartNoticeForTheContainerOpensTheAlertWhoseOkClosesIt() {
        restartFor(100);
        // The notice is looked up with a null tag and id 1001 and must be posted for user 100, not
        // for the owner.
        Notification n = notifications.getNotification(null, 1001);
        assertEquals(new UserHandle(100), notifications.userOf(null, 1001));
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).contains("Work"));

        // The saved intent of the PendingIntent is what a tap on the notice would launch.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(StoragePolicyUpdateDialog.class.getName(), tap.getComponent().getClassName());
        // setup drives the activity through create, start and resume, which is where it shows its
        // alert.
        StoragePolicyUpdateDialog dialog = Robolectric.buildActivity(StoragePolicyUpdateDialog.class, tap).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertFalse(dialog.isFinishing());
        // Idling after the click lets any work the click posted run before the activity is checked
        // for finishing.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void noNoticeBelowTheFirstContainerId() {
        restartFor(99);
        // With id 99, nothing at all is posted.
        assertEquals(0, notifications.getAllNotifications().size());
    }
}
