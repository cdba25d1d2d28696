/*
 * Fixes the container version strings once, when the class loads, from the platform's info bundle.
 * It also reports whether the build is a ship build by calling Debug.isProductShip through
 * reflection.
 */
package com.sec.knox.containeragent2;

import android.os.Bundle;
import android.os.Debug;
import android.os.PersonaManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class KnoxContainerConfig {

    public static String CURRENT_VERSION;
    public static String LATEST_VERSION;
    static {
        Bundle b = PersonaManager.getKnoxInfo();
        // A bundle with no "version" key counts as "2", so any bundle whose version parses to 2 or
        // more, such as "3", gives "2.0.0". A null bundle or a lower version such as "1" gives
        // "N/A".
        if (b != null && Integer.parseInt(b.getString("version", "2")) >= 2) {
            CURRENT_VERSION = "2.0.0";
            LATEST_VERSION = "2.0.0";
        } else {
            CURRENT_VERSION = "N/A";
            LATEST_VERSION = "N/A";
        }
    }

    /**
     * Returns true only when the reflective call returns exactly 1. Any of the four caught
     * reflection failures leaves the result false.
     */
    public static boolean isShipMode() {
        boolean isShip = false;
        try {
            Method isProdudctShip = Debug.class.getMethod("isProductShip");
            // The invoke target is null because isProductShip is looked up as a static method; its
            // boxed result is unboxed to an int.
            int result = (Integer) isProdudctShip.invoke(null);
            KnoxLog.e("isShipMode : " + result);
            if (result == 1) {
                isShip = true;
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return isShip;
    }
}
