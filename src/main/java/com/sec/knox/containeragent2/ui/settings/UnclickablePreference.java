package com.sec.knox.containeragent2.ui.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A row that only shows text, such as the description at the top of the shortcuts screen. It
 * cannot be selected, so tapping it does nothing, and it keeps the normal (not greyed) look.
 */
public class UnclickablePreference extends Preference {

    public UnclickablePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSelectable(false);
    }
}
