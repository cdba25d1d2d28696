/*
 * Stand-in for the device's vendor framework class PersonaEvent (an event posted to the persona
 * state machine: 2 = setup complete, 3 = unlock, 5 = password change done). Posted events are
 * recorded in android.os.PersonaDeviceState.calls.
 */
package android.content.pm;

public class PersonaEvent {
    private final int event;

    public PersonaEvent(int event) {
        this.event = event;
    }

    @Override
    public String toString() {
        return String.valueOf(event);
    }
}
