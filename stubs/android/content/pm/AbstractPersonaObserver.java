/*
 * Stand-in for the device's vendor framework class AbstractPersonaObserver. Constructing one
 * registers it in android.os.PersonaDeviceState.observers; PersonaDeviceState.setState(...) calls
 * onStateChange of the observers of that container.
 */
package android.content.pm;

import android.content.Context;
import android.os.PersonaDeviceState;

public abstract class AbstractPersonaObserver {
    public final int containerId;

    public AbstractPersonaObserver(Context context, int containerId, int flags) {
        this.containerId = containerId;
        PersonaDeviceState.observers.add(this);
    }

    public abstract void onStateChange(PersonaState newState, PersonaState oldState);

    public abstract void onSessionExpired();

    public abstract void onKeyGuardStateChanged(boolean isShowing);

    public void unregisterPersonaObserver() {
        PersonaDeviceState.observers.remove(this);
    }
}
