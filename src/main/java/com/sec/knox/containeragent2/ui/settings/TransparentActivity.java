/*
 * Keeps an activity open until the current user's persona reaches the ACTIVE state, then finishes
 * it. onCreate gets the persona service and registers one observer for this user, kept in a map
 * keyed by user ID so a second registration for the same ID is skipped; onDestroy unregisters it.
 * Only onStateChange acts; the other callbacks do nothing.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.pm.AbstractPersonaObserver;
import android.content.pm.PersonaState;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.util.Log;

import java.util.HashMap;

public class TransparentActivity extends Activity {
    private Context mContext;
    public PersonaManager mPM;

    HashMap<Integer, PersonaObserver> mPersonaObservers = new HashMap<Integer, PersonaObserver>();

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mContext = this;

        mPM = (PersonaManager) mContext.getSystemService("persona");
        // The observer starts reporting as soon as it is constructed in registerPersonaObserver,
        // so state changes are seen from creation onward.
        registerPersonaObserver(UserHandle.myUserId());
    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops callbacks from reaching an activity that is being destroyed.
        unregisterPersonaObserver(UserHandle.myUserId());
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();

    }

    private void registerPersonaObserver(int id) {
        if (mPersonaObservers.get(id) == null) {
            PersonaObserver observer = new PersonaObserver(this, id, 1);
            mPersonaObservers.put(id, observer);
        }
    }

    private void unregisterPersonaObserver(int id) {
        PersonaObserver observer = mPersonaObservers.get(id);
        if (observer != null ){
            observer.unregisterPersonaObserver();
        }
    }

    private class PersonaObserver extends AbstractPersonaObserver {

        public PersonaObserver(Context context, int personaId, int events) {
            super(context, personaId, events);
        }

        @Override
        public void onSessionExpired() {

        }

        @Override
        public void onStateChange(PersonaState newState, PersonaState oldState) {
            Log.i("onStateChange", "state:" + newState + ",oldStae" + oldState);

            // Any change into ACTIVE closes the activity; every other new state leaves it open.
            if (newState.equals(PersonaState.ACTIVE)) {
                finish();
            }
        }

        @Override
        public void onKeyGuardStateChanged(boolean b) {

        }
    }

}
