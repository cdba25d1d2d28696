package com.sec.knox.containeragent2.host;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * NotificationManager as the device has it for notifyAsUser: the notification is posted (read it
 * back with getNotification(tag, id)) and the user it was posted for is kept (userOf(tag, id)).
 */
@Implements(NotificationManager.class)
public class AsUserShadowNotificationManager extends ShadowNotificationManager {
    private final Map<String, UserHandle> users = new HashMap<>();

    @Implementation
    protected void notifyAsUser(String tag, int id, Notification notification, UserHandle user) {
        notify(tag, id, notification);
        users.put(tag + "/" + id, user);
    }

    public UserHandle userOf(String tag, int id) {
        return users.get(tag + "/" + id);
    }
}
