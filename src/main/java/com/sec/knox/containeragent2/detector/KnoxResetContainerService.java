/*
 * One-shot service that, on creation, resets container lock settings and several device settings
 * for the current user, then stops itself. The reset runs only when the persona service exists,
 * reports the current user id as an existing persona, and returns its PersonaInfo. Any exception
 * is logged and swallowed.
 */
package com.sec.knox.containeragent2.detector;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.os.IBinder;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

public class KnoxResetContainerService extends Service {
    PersonaManager mPersona = null;
    int personaId = 0;
    Context mContext = null;

    @Override
    public IBinder onBind(Intent arg0) {
        // Returns null, so the service cannot be bound and is used only through starts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // The persona id is the id of the user this service runs in.
        personaId = UserHandle.myUserId();
        Log.d("ContainerAgent2", "KnoxResetContainerService onCreate() is called for personaId-" + personaId);

        try {
            mPersona = (PersonaManager) (mContext.getSystemService("persona"));
            if (mPersona != null) {
                // Both the existence check and a non-null PersonaInfo are required before any
                // setting is written.
                if (mPersona.exists(personaId)) {
                    PersonaInfo info = mPersona
                            .getPersonaInfo(personaId);
                    if (info != null) {
                        resetLockTimeOut();
                    }
                }
            }
        } catch (Exception ex) {
            Log.d("ContainerAgent2", "KnoxResetContainerService Exception " + ex.getMessage());
        }
        // Called on every path, including after an exception, so each start performs at most one
        // reset pass inside onCreate.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.d("ContainerAgent2", "KnoxResetContainerService onDestroy()");
    }

    /**
     * Writes target three scopes: putIntForUser with personaId affects the container user,
     * putIntForUser with 0 affects user 0, and Global affects the whole device.
     */
    private void resetLockTimeOut() {
        Log.d("ContainerAgent2", "KnoxResetContainerService resetLockTimeOut() is called...");
        // Reset security time out to 10 minutes.
        mPersona.setKnoxSecurityTimeout(personaId, 600000);
        // Reset "Lock instantly with power key".
        Settings.System.putIntForUser(mContext.getContentResolver(), "knox.power_button_instantly_locks",
                1, personaId);
        Settings.Global.putInt(mContext.getContentResolver(), "mobile_data_question", 0);
        Settings.Global.putInt(mContext.getContentResolver(), "mobile_data", 1);
        // Sets user_setup_complete for user 0, while the next line sets it for the calling user,
        // so both users end up marked as set up.
        Settings.Secure.putIntForUser(mContext.getContentResolver(), "user_setup_complete", 1, 0);
        Settings.Secure.putInt(mContext.getContentResolver(), "user_setup_complete", 1);
        Settings.Global.putInt(mContext.getContentResolver(), "device_provisioned", 1);
        Settings.System.putIntForUser(mContext.getContentResolver(), "air_button_onoff", 0, 0);
        Settings.System.putIntForUser(mContext.getContentResolver(), "pen_detachment_option", 0, 0);
        // This is the only per-user System write here that targets the container; the two writes
        // just above target user 0.
        Settings.System.putIntForUser(mContext.getContentResolver(), "user_dependent_mobile_settings", 1, personaId);

    }
}
