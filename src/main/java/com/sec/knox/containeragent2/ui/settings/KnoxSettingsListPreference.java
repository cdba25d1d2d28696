/*
 * A ListPreference that, when its dialog closes, catches an ArrayIndexOutOfBoundsException thrown
 * by the superclass and logs it with the stack trace instead of letting it escape, so the screen
 * carries on.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.sec.knox.containeragent2.KnoxLog;

class KnoxSettingsListPreference extends ListPreference {

    public KnoxSettingsListPreference(Context context) {
        super(context);
    }

    public KnoxSettingsListPreference(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        try {
            super.onDialogClosed(positiveResult);
        } catch (ArrayIndexOutOfBoundsException ex) {
            KnoxLog.e("ContainerAgent2","ArrayIndexOutOfBoundsException occurred : ");
            ex.printStackTrace();
        }
    }
}
