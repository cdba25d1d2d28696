package com.sec.knox.containeragent2.ui.settings.inputmethod;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * One input method on the keyboards screen, keyed by the input method id. Its switch enables or
 * disables the input method, and each change the user makes is written at once to the
 * Settings.Secure input method lists through InputMethodAndSubtypeUtil. When the input method is
 * enabled and has a settings activity, tapping the row opens that activity instead. The only input
 * method on the screen cannot be disabled. The summary lists its enabled subtypes.
 */
public class InputMethodPreference extends SwitchPreference {

    private final PreferenceFragment mFragment;
    private final Intent mSettingsIntent;
    private final InputMethodManager mImm;
    private final InputMethodInfo mImi;
    private final int mImiCount;
    /**
     * Set when the user's change has been accepted, so that the following setChecked saves it.
     * Loading the state from the settings does not save.
     */
    private boolean mSaveOnChange = false;

    public InputMethodPreference(PreferenceFragment fragment, Intent settingsIntent,
            InputMethodManager imm, InputMethodInfo imi, int imiCount) {
        super(fragment.getActivity());
        setPersistent(false);
        mFragment = fragment;
        mSettingsIntent = settingsIntent;
        mImm = imm;
        mImi = imi;
        mImiCount = imiCount;
    }

    @Override
    protected void onClick() {
        if (mSettingsIntent != null && isChecked()) {
            try {
                mFragment.startActivity(mSettingsIntent);
            } catch (ActivityNotFoundException e) {
                Log.d("ContainerAgent2", "no settings activity for " + mImi.getId() + ": " + e);
            }
            return;
        }
        super.onClick();
    }

    @Override
    protected boolean callChangeListener(Object newValue) {
        if (!super.callChangeListener(newValue)) {
            return false;
        }
        if (!(Boolean) newValue && mImiCount <= 1) {
            return false;
        }
        mSaveOnChange = true;
        return true;
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (mSaveOnChange) {
            mSaveOnChange = false;
            InputMethodAndSubtypeUtil.saveInputMethodSubtypeList(mFragment,
                    getContext().getContentResolver(), mImm.getInputMethodList(), false);
            updateSummary();
        }
    }

    /**
     * Shows the names of the subtypes enabled for this input method, separated by ", ", or no
     * summary when none is listed.
     */
    public void updateSummary() {
        Context context = getContext();
        HashSet<String> enabledSubtypes = InputMethodAndSubtypeUtil
                .getEnabledInputMethodsAndSubtypeList(context.getContentResolver())
                .get(mImi.getId());
        ArrayList<CharSequence> names = new ArrayList<CharSequence>();
        if (enabledSubtypes != null) {
            for (int i = 0; i < mImi.getSubtypeCount(); ++i) {
                InputMethodSubtype subtype = mImi.getSubtypeAt(i);
                if (enabledSubtypes.contains(String.valueOf(subtype.hashCode()))) {
                    names.add(subtype.getDisplayName(context, mImi.getPackageName(),
                            mImi.getServiceInfo().applicationInfo));
                }
            }
        }
        setSummary(names.isEmpty() ? null : TextUtils.join(", ", names));
    }
}
