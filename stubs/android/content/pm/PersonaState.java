/*
 * Stand-in for the device's vendor framework class PersonaState (a container's state). Its code
 * is what PersonaManager.getPersonaState(int) reports (0 = active). The current state of each
 * container is kept in android.os.PersonaDeviceState.
 */
package android.content.pm;

public final class PersonaState {
    public static final PersonaState ACTIVE = new PersonaState(0, "ACTIVE");
    public static final PersonaState LOCKED = new PersonaState(1, "LOCKED");

    public final int code;
    private final String name;

    public PersonaState(int code, String name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PersonaState && ((PersonaState) o).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
