/*
 * Stand-in for the device's vendor framework type PersonaNewEvent (an event fired at a container's
 * state manager). Fired events are recorded in android.os.PersonaDeviceState.calls.
 */
package android.content.pm;

public enum PersonaNewEvent {
    USER_UNLOCK
}
