/*
 * Stand-in for the device's vendor framework type PersonaAttribute (persistent flags of a
 * container). Which are set is kept in android.os.PersonaDeviceState.attributes.
 */
package android.content.pm;

public enum PersonaAttribute {
    PASSWORD_CHANGE_REQUEST,
    PASSWORD_CHANGE_REQUEST_ENFORCED,
    ALERT_DO_NOT_SHOW_AGAIN
}
