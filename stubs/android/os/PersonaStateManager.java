/*
 * Stand-in for the device's vendor framework class PersonaStateManager (the persona state
 * machine's service). Posted events are recorded in PersonaDeviceState.calls; the unlock (3) and
 * the password-change-done (5) events make the container ACTIVE.
 */
package android.os;

import android.content.pm.PersonaEvent;
import android.content.pm.PersonaState;

public class PersonaStateManager {

    public void postEvent(PersonaEvent event) throws RemoteException {
        postEvent(UserHandle.myUserId(), event);
    }

    public void postEvent(int userId, PersonaEvent event) throws RemoteException {
        PersonaDeviceState.calls.add("postEvent " + userId + " " + event);
        String e = event.toString();
        if (e.equals("3") || e.equals("5")) {
            PersonaDeviceState.setState(userId, PersonaState.ACTIVE);
        }
    }
}
