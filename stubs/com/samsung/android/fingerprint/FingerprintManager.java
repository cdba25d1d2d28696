/*
 * Stand-in for the device's vendor framework class FingerprintManager (the fingerprint service).
 * Registered clients, running identifications, enrolled fingers and the sensor are kept in
 * android.os.PersonaDeviceState; a test plays the sensor by calling onFingerprintEvent of the
 * registered client (PersonaDeviceState.fingerprintClient()).
 */
package com.samsung.android.fingerprint;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.IBinder;
import android.os.PersonaDeviceState;

public class FingerprintManager {

    public static FingerprintManager getInstance(Context context) {
        return new FingerprintManager();
    }

    public static FingerprintManager getInstance(Context context, int type) {
        return new FingerprintManager();
    }

    /** What a client registers with. */
    public static class FingerprintClientSpec {
        final String appName;

        FingerprintClientSpec(String appName) {
            this.appName = appName;
        }
    }

    public static class FingerprintClientSpecBuilder {
        private final String appName;

        public FingerprintClientSpecBuilder(String appName) {
            this.appName = appName;
        }

        public FingerprintClientSpec build() {
            return new FingerprintClientSpec(appName);
        }
    }

    /** Returns the client's token. */
    public IBinder registerClient(IFingerprintClient client, FingerprintClientSpec spec) {
        IBinder token = new Binder();
        PersonaDeviceState.fingerprintClients.put(token, client);
        return token;
    }

    public void unregisterClient(IBinder token) {
        PersonaDeviceState.fingerprintClients.remove(token);
        PersonaDeviceState.identifying.remove(token);
    }

    /** 0 when the identification starts (registered token, sensor ready), else -1. */
    public int identify(IBinder token, String permission) {
        if (token == null || !PersonaDeviceState.fingerprintClients.containsKey(token)
                || !PersonaDeviceState.sensorReady) {
            return -1;
        }
        PersonaDeviceState.identifying.add(token);
        return 0;
    }

    public void cancel(IBinder token) {
        PersonaDeviceState.identifying.remove(token);
    }

    public boolean isSensorReady() {
        return PersonaDeviceState.sensorReady;
    }

    public static int getSensorType() {
        return PersonaDeviceState.sensorType;
    }

    public int getEnrolledFingers() {
        return PersonaDeviceState.enrolledFingers;
    }

    /** Enrollment may begin; recorded in PersonaDeviceState.calls. */
    public boolean notifyEnrollBegin() {
        PersonaDeviceState.calls.add("notifyEnrollBegin");
        return true;
    }

    /** The framework's feedback string for an image quality (the stand-in has one for all). */
    public static int getImageQualityFeedback(int quality) {
        return android.R.string.unknownName;
    }

    /** The framework's icon for an image quality (the stand-in has one for all). */
    public static int getImageQualityIcon(int quality) {
        return android.R.drawable.ic_dialog_alert;
    }

    public Drawable getImageQualityAnimation(int quality, Context context) {
        return new AnimationDrawable();
    }
}
