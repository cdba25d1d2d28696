/*
 * Provides license status and error text lookups from one lazily created instance. getInstance is
 * synchronized, so threads racing on the first call still get a single shared object.
 */
package com.sec.knox.containeragent2.ui.klms;

import android.content.Context;

public class KLMSUtils {

    private static KLMSUtils instance = null;

    synchronized public static KLMSUtils getInstance() {
        if (instance == null) {
            instance = new KLMSUtils();
        }
        return instance;
    }

    private KLMSUtils () {
        // Private constructor;
    }
    
    public String getKLMSErrorText (Context context) {
        String errorText = null;
        getKLMSLicenseStatus(context);
        return errorText;
    }
    
    public int getKLMSLicenseStatus (Context context) {
        return 0;
    }
}
