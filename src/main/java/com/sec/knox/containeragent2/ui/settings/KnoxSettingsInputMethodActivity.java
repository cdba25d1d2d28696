/*
 * Shows and edits the device's input methods inside a preference screen that always opens straight
 * on one nested fragment. getIntent adds extras so PreferenceActivity shows
 * KnoxSettingsInputMethod without a headers list, and isValidFragment accepts only that class. The
 * fragment builds its list once in onCreate: it filters a few IMEs, adds a "current input method"
 * entry, then adds one sorted InputMethodPreference per remaining IME. onResume loads subtype
 * state and refreshes summaries, and onPause saves it. Between those two calls a ContentObserver
 * refreshes the current-IME summary whenever the default input method or selected subtype setting
 * changes.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.settings.inputmethod.InputMethodAndSubtypeUtil;
import com.sec.knox.containeragent2.ui.settings.inputmethod.InputMethodPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class KnoxSettingsInputMethodActivity extends PreferenceActivity {
    /**
     * PreferenceActivity reads getIntent to decide what to display, so returning a copy with
     * EXTRA_SHOW_FRAGMENT and EXTRA_NO_HEADERS makes every launch open the input method fragment
     * directly while the stored intent stays unchanged.
     */
    @Override
    public Intent getIntent() {
        KnoxLog.i("ContainerAgent2", "getIntent");
        Intent modIntent = new Intent(super.getIntent());
        modIntent.putExtra(EXTRA_SHOW_FRAGMENT, KnoxSettingsInputMethod.class.getName());
        modIntent.putExtra(EXTRA_NO_HEADERS, true);
        return modIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActionBar returns null when the theme has no action bar, hence the guard; the Up
        // arrow it enables is handled in onOptionsItemSelected.
        if(getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Only the one nested fragment class may be created by name; any other name, null included, is
     * refused.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        if (KnoxSettingsInputMethod.class.getName().equals(fragmentName))
            return true;
        else
            return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
     
        switch (item.getItemId()) {
            // Up simply closes this activity rather than navigating to a parent screen.
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * The IME list is built only in onCreate, so an IME installed while this fragment exists
     * appears only after the fragment is recreated.
     */
    public static class KnoxSettingsInputMethod extends PreferenceFragment {
        private PreferenceCategory mKeyboardSettingsCategory = null;
        /**
         * Holds exactly one preference per IME left in mImis after filtering, sorted, and is what
         * updateActiveInputMethodsSummary walks.
         */
        private final ArrayList<InputMethodPreference> mInputMethodPreferenceList = new ArrayList<InputMethodPreference>();
        /**
         * The filtered list is also passed to the subtype load and save calls and to the
         * current-name lookup, so an IME removed here is left out there too.
         */
        private List<InputMethodInfo> mImis = null;
        private InputMethodManager mImm = null;
        private Handler mHandler = null;
        private SettingsObserver mSettingsObserver = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            KnoxLog.i("ContainerAgent2", "onCreate");
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.knox_settings_input_method);

            // The XML must define a PreferenceCategory under this key; if it were missing or of
            // another type, the cast or the later calls on it would fail.
            mKeyboardSettingsCategory = (PreferenceCategory) findPreference("knox_keyboard_settings_category");
            getPreferenceScreen().addPreference(mKeyboardSettingsCategory);

            mImm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mImis = mImm.getInputMethodList();
            if (mImis != null) {
                // An explicit Iterator is used so entries can be removed during the walk; removing
                // inside a for-each loop would throw ConcurrentModificationException.
                Iterator<InputMethodInfo> i = mImis.iterator();
                while(i.hasNext()) {
                    InputMethodInfo imi = i.next();
                    // An entry is dropped when its package equals one fixed name, or when its ID
                    // equals one fixed keypad ID and the country code property matches either of
                    // two spellings or the sales code property matches either of two codes.
                    if (imi.getPackageName().equals("com.sevenknowledge.sevennotesproduct.samsung")) {
                        i.remove();
                    } else if (imi.getId().equals("com.sec.android.inputmethod/.SamsungKeypad") &&
                               ("CHINA".equals(android.os.SystemProperties.get("ro.csc.country_code"))
                               || "China".equals(android.os.SystemProperties.get("ro.csc.country_code"))
                               || "DCM".equals(android.os.SystemProperties.get("ro.csc.sales_code"))
                               || "KDI".equals(android.os.SystemProperties.get("ro.csc.sales_code")))) {
                        i.remove();
                    }
                }
            }

            // Empties whatever the XML placed in the category, so it ends up holding only the
            // current-IME entry followed by the IME entries built below.
            mKeyboardSettingsCategory.removeAll();

            // A PreferenceScreen with no fragment and the key "current_input_method" is exactly
            // what onPreferenceTreeClick matches to open the system picker; updateCurrentImeName
            // fills its summary.
            final PreferenceScreen currentIme = new PreferenceScreen(getActivity(), null);
            currentIme.setKey("current_input_method");
            currentIme.setTitle(getResources().getString(R.string.current_input_method));
            mKeyboardSettingsCategory.addPreference(currentIme);

            mInputMethodPreferenceList.clear();
            
            // A null IME list counts as zero, so the category then holds only the current-IME
            // entry.
            final int numImis = mImis == null ? 0 : mImis.size();

            for (int i = 0; i < numImis; ++i) {
                final InputMethodInfo imi = mImis.get(i);
                final InputMethodPreference pref = getInputMethodPreference(imi, numImis);
                mInputMethodPreferenceList.add(pref);
            }
            
            if (!mInputMethodPreferenceList.isEmpty()) {
                // Sorting relies on InputMethodPreference's ordering; numImis equals the list size
                // because one preference was added per IME, so with 3 IMEs the loop adds all 3 in
                // sorted order after the current-IME entry.
                Collections.sort(mInputMethodPreferenceList);
                for (int i = 0; i < numImis; ++i) {
                    mKeyboardSettingsCategory.addPreference(mInputMethodPreferenceList.get(i));
                }
            }

            // The Handler is bound to the thread running onCreate, so observer callbacks are
            // delivered there; the observer is only created here and gets registered in onResume.
            mHandler = new Handler();
            mSettingsObserver = new SettingsObserver(mHandler, getActivity());
        }
  
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onResume() {
            KnoxLog.i("ContainerAgent2", "onCreate");
            super.onResume();

            // The observer is registered before the stored subtypes are loaded and summaries
            // refreshed, so a settings change arriving during or after the refresh is still
            // reported.
            mSettingsObserver.resume();
            InputMethodAndSubtypeUtil.loadInputMethodSubtypeList(this,
                    getActivity().getContentResolver(), mImis, null);
            updateActiveInputMethodsSummary();
        }

        @Override
        public void onPause() {
            KnoxLog.i("ContainerAgent2", "onCreate");
            super.onPause();

            // Unregistering in onPause pairs with the registration in onResume, so the observer is
            // active only while the fragment is resumed.
            mSettingsObserver.pause();
            InputMethodAndSubtypeUtil.saveInputMethodSubtypeList(this,
                    getActivity().getContentResolver(), mImis,
                    false);
        }

        /**
         * Only the current-IME entry opens the system input method picker; every click, that one
         * included, still reaches the superclass, and its return value is passed back.
         */
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            if (preference instanceof PreferenceScreen && preference.getFragment() == null &&
                "current_input_method".equals(preference.getKey())) {
                KnoxLog.i("ContainerAgent2", preference.getKey() + " clicked");
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showInputMethodPicker();
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        /**
         * Each preference takes the IME's label as title and its ID as key; the intent is an
         * ACTION_MAIN aimed at the IME's own settings activity, or null when the IME declares
         * none; imiSize is the total IME count.
         */
        private InputMethodPreference getInputMethodPreference(InputMethodInfo imi, int imiSize) {
            KnoxLog.i("ContainerAgent2", "getInputMethodPreference");
            final PackageManager pm = getActivity().getPackageManager();
            final CharSequence label = imi.loadLabel(pm);
            final String settingsActivity = imi.getSettingsActivity();
            final Intent intent;
            if (!TextUtils.isEmpty(settingsActivity)) {
                intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName(imi.getPackageName(), settingsActivity);
            } else {
                intent = null;
            }
            final InputMethodPreference pref =
                new InputMethodPreference(this, intent, mImm, imi, imiSize);
            pref.setKey(imi.getId());
            pref.setTitle(label);
            return pref;
        }

        /**
         * Refreshes each IME entry's summary first, then the current-IME summary.
         */
        private void updateActiveInputMethodsSummary() {
            KnoxLog.i("ContainerAgent2", "updateActiveInputMethodsSummary");
            for (Preference pref : mInputMethodPreferenceList) {
                if (!(pref instanceof InputMethodPreference)) {
                    // ignore
                    continue;
                }
                InputMethodPreference imePref = (InputMethodPreference)pref;
                imePref.updateSummary();
            }
            updateCurrentImeName();
        }

        /**
         * Runs from onResume and from the observer's onChange; it returns early when the fragment
         * is detached or mImm is unset, and an empty name leaves the previous summary in place.
         */
        private void updateCurrentImeName() {
            KnoxLog.i("ContainerAgent2", "updateCurrentImeName");
            final Context context = getActivity();
            if (null == context || null == mImm) return;
            final Preference curPref = getPreferenceScreen().findPreference("current_input_method");
            if (curPref != null) {
                CharSequence curIme = InputMethodAndSubtypeUtil.getCurrentInputMethodName(
                        context, getActivity().getContentResolver(), mImm, mImis,
                        getActivity().getPackageManager());
                if (!TextUtils.isEmpty(curIme)) {
                    synchronized (this) {
                        curPref.setSummary(curIme);
                        KnoxLog.i("ContainerAgent2", "current IME chagned : "+curIme);
                    }
                }
            }
        }

        /**
         * One instance watches two secure settings URIs, the default input method and the selected
         * subtype, without descendants, and one unregister call removes both.
         */
        private class SettingsObserver extends ContentObserver {
            private Context mContext;

            /**
             * The context is the hosting activity, passed in from onCreate.
             */
            public SettingsObserver(Handler handler, Context context) {
                super(handler);
                mContext = context;
            }

            @Override
            public void onChange(boolean selfChange) {
                KnoxLog.i("SettingsObserver", "onChange");
                updateCurrentImeName();
            }

            /**
             * Called from each onResume; the matching pause must run before the next resume, or
             * the observer would be registered twice.
             */
            public void resume() {
                KnoxLog.i("SettingsObserver", "resume");
                final ContentResolver cr = mContext.getContentResolver();
                cr.registerContentObserver(
                        Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD),
                        false, this);
                cr.registerContentObserver(
                        Settings.Secure.getUriFor(Settings.Secure.SELECTED_INPUT_METHOD_SUBTYPE),
                        false, this);

            }

            public void pause() {
                KnoxLog.i("SettingsObserver", "pause");
                mContext.getContentResolver().unregisterContentObserver(this);
            }
        }
    }
}
