/*
 * Checks how KnoxContainerConfig.CURRENT_VERSION follows the "version" entry of
 * PersonaDeviceState.knoxInfo. That value is fixed when the class initialises, so each case first
 * sets knoxInfo and then loads the class anew through its own class loader, reading the field from
 * that copy.
 */
package com.sec.knox.containeragent2;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.PersonaDeviceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class KnoxContainerConfigTest {

    /**
     * The version that KnoxContainerConfig's static block works out for the device's knox info,
     * from a fresh load of the class (the block runs once per load).
     */
    private static String currentVersionFor(String version) throws Exception {
        // A null version leaves knoxInfo itself null, not an empty Bundle, so the case without any
        // device info is covered too.
        PersonaDeviceState.knoxInfo = version == null ? null : new Bundle();
        if (version != null) {
            PersonaDeviceState.knoxInfo.putString("version", version);
        }
        final String name = KnoxContainerConfig.class.getName();
        // The child loader hands every other class to the normal loader, so PersonaDeviceState
        // stays shared. Only KnoxContainerConfig is defined again from its .class bytes, which
        // runs its static block against the knoxInfo just set.
        ClassLoader fresh = new ClassLoader(KnoxContainerConfig.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (!n.equals(name)) {
                    return super.loadClass(n, resolve);
                }
                try (InputStream in = getParent().getResourceAsStream(n.replace('.', '/') + ".class")) {
                    byte[] b = in.readAllBytes();
                    return defineClass(n, b, 0, b.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(n, e);
                }
            }
        };
        // Passing true to forName forces initialisation; get(null) works because CURRENT_VERSION
        // is a public static field.
        return (String) Class.forName(name, true, fresh).getField("CURRENT_VERSION").get(null);
    }

    @Test
    public void versionComesFromTheDevicesKnoxInfo() throws Exception {
        // Versions "2" and "3" both map to "2.0.0", while "1" and absent info both give "N/A".
        assertEquals("2.0.0", currentVersionFor("2"));
        assertEquals("2.0.0", currentVersionFor("3"));
        assertEquals("N/A", currentVersionFor("1"));
        assertEquals("N/A", currentVersionFor(null));
    }
}
