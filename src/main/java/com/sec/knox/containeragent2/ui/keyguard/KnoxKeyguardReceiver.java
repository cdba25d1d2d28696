/*
 * Turns broadcasts into start requests for KnoxKeyguardService, each carrying a boolean extra that
 * names the event. Screen on, screen off and the B2C reset result are always forwarded. A password
 * reset result or a home button press is forwarded only when the persona service reports the
 * keyguard as shown for the current user. Actions that match none of the strings are ignored.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.util.secutil.Log;

public class KnoxKeyguardReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.sec.knox.containeragent2.ui.keyguard.KnoxKeyguardReceiver.screenOn".equals(intent.getAction())) {
            Log.i("KnoxKeyguardReceiver", "receive onScreen_ON intent");
            Intent i = new Intent();
            i.putExtra("isScreenOn", true);
            // The service is addressed by explicit package and class name, and it reads the flag
            // set just above to choose its handler.
            i.setComponent(new android.content.ComponentName("com.sec.knox.containeragent2",
                    "com.sec.knox.containeragent2.ui.keyguard.KnoxKeyguardService"));
            context.startService(i);
        } else if ("com.sec.knox.containeragent2.ui.keyguard.KnoxKeyguardReceiver.screenOff".equals(intent.getAction())) {
            Log.i("KnoxKeyguardReceiver", "receive onScreen_OFF intent");
            Intent i = new Intent();
            i.putExtra("isScreenOff", true);
            i.setComponent(new android.content.ComponentName("com.sec.knox.containeragent2",
                    "com.sec.knox.containeragent2.ui.keyguard.KnoxKeyguardService"));
            context.startService(i);
        } else if ("com.sec.knox.containeragent2.PASSWORD_RESET".equals(intent.getAction())) {
            PersonaManager personaManager = (PersonaManager) context.getSystemService("persona");
            // Without a keyguard showing for this user there is no lock screen to take the result,
            // so no service start is requested.
            if (personaManager.getKeyguardShowState(UserHandle.myUserId())) {
                Log.d("KnoxKeyguardReceiver", "startservice");
                Intent i = new Intent();
                i.putExtra("isResult", true);
                // The reset result code is copied across, with 0 used when the broadcast carries
                // none.
                i.putExtra("resetResult", intent.getIntExtra("resetResult", 0));
                i.setComponent(new ComponentName("com.sec.knox.containeragent2",
                        "com.sec.knox.containeragent2.ui.keyguard.KnoxKeyguardService"));
                context.startService(i);
            }
        } else if ("com.sec.knox.containeragent2.ui.keyguard.KnoxKeyguardRecevier.KnoxKeyguardHomeButton".equals(intent
                .getAction())) {
            Log.i("KnoxKeyguardReceiver", "receive HOME_BUTTON intent");
            PersonaManager personaManager = (PersonaManager) context.getSystemService("persona");
            if (personaManager.getKeyguardShowState(UserHandle.myUserId())) {
                Log.d("KnoxKeyguardReceiver", "startservice");
                Intent i = new Intent();
                i.putExtra("isHomeKey", true);
                i.setComponent(new ComponentName("com.sec.knox.containeragent2",
                        "com.sec.knox.containeragent2.ui.keyguard.KnoxKeyguardService"));
                context.startService(i);
            }
        } else if ("com.sec.knox.containeragent2.B2C_PASSWORD_RESET".equals(intent.getAction())) {
            Log.i("KnoxKeyguardReceiver", "b2c password reset case");
            PersonaManager personaManager = (PersonaManager) context.getSystemService("persona");
            Intent i = new Intent();
            i.putExtra("b2cpasswordreset", true);
            i.setComponent(new ComponentName("com.sec.knox.containeragent2",
                    "com.sec.knox.containeragent2.ui.keyguard.KnoxKeyguardService"));
            // A missing extra counts as failure, so the service is told isSuccess false and takes
            // its outOfContainer path rather than notifyUnlock.
            boolean isresetsuccess = intent.getBooleanExtra("isresetsuccess", false);
            if(isresetsuccess) {
                Log.d("KnoxKeyguardReceiver", "b2c pwd reset success case notify unlock");
                i.putExtra("isSuccess", true);
            } else {
                Log.d("KnoxKeyguardReceiver", "b2c pwd reset out of container");
                i.putExtra("isSuccess", false);
            }
            context.startService(i);
        }
    }
}
