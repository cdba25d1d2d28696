/*
 * Shows a list of screen-lock timeouts for the current Knox container or Secure Folder and returns
 * the chosen value in milliseconds to the calling activity. onCreate reads the current timeout
 * from the launching intent. setUpTimeoutList then builds entries from a resource array, trims
 * them to the device-policy maximum, adds the caller's custom value and picks its row. The
 * selection is kept as a list index in selectedValue, saved across recreation and reapplied to the
 * adapter in onResume. A row tap or Done calls handleOk, which maps the index back to a timeout
 * and finishes with RESULT_OK; Cancel finishes with RESULT_CANCELED.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;

import java.util.ArrayList;
import java.util.List;

public class KnoxSettingsTimeoutActivity extends Activity {

    /**
     * One list row: key is the timeout in milliseconds, where 0 means when the screen turns off
     * and -1 means on installing or restarting, and value is the label shown for it.
     */
    private static class TimeoutEntry {
        private Integer key;
        private String value;
        public TimeoutEntry(Integer key, String value) {
            this.key = key;
            this.value = value;
        }
        public Integer getKey() {
            return this.key;
        }
        public String getValue() {
            return this.value;
        }
    }

    /**
     * Timeout handed in by the caller, in milliseconds; -1 when the intent carries no extra.
     */
    private int currentTimeout;
    /**
     * Index into timeoutEntriesList, not a timeout value; -1 means no row is chosen yet.
     */
    private int selectedValue;
    private ListView mListView;
    private KnoxSettingsTimeoutListAdapter mListAdapter;
    private List<TimeoutEntry> timeoutEntriesList = new ArrayList<TimeoutEntry>();
    private ActionBar mActionBar;
    private Button mCancelButton;
    private Button mSaveButton;
    private PersonaManager mPersona = null;
    int personaID = -1;
    private boolean isKnoxVersionPostV24AndNewModel = false;
    /**
     * Mirrors the system "show_button_background" setting; when on, the Cancel button gets a
     * visible background.
     */
    private boolean isEnabledShowBtnBg = false;
    private String mKnoxName = "KNOX";
    private boolean mIsSecureFolder = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up by its string name; when the service is absent the Secure Folder check and the
        // container-name lookup are skipped, and mKnoxName keeps its default.
        mPersona = (PersonaManager)getSystemService("persona");
        personaID = UserHandle.myUserId();
        if(mPersona != null) {
            /* The isSecureFolder flag selects the Secure Folder (b2c) title */
            PersonaInfo pInfo = mPersona.getPersonaInfo(UserHandle.myUserId());
            if(pInfo != null && pInfo.isSecureFolder) {
                mIsSecureFolder = true;
            }
        }
        setContentView(R.layout.knox_settings_timeout);
        if (mPersona!= null) {
            // Either an EC container name or the persona name goes into the non-Secure-Folder
            // title.
            if (mPersona.isECContainer(personaID)) {
                mKnoxName = mPersona.getECName(personaID);
            } else {
                mKnoxName = mPersona.getPersonaName(getApplicationContext(), personaID);
            }
        }

        Log.d("KnoxSettingsTimeoutActivity", "mKnoxName "+mKnoxName);
        // get title of the Screen and set the name dynamically
        TextView timeoutTitle = (TextView) findViewById(R.id.timeout_title);
        // Secure Folder gets a fixed title string; other containers get a title formatted with
        // mKnoxName.
        if(mIsSecureFolder){
            if (timeoutTitle != null){
                timeoutTitle.setText(R.string.knox_security_timeout_b2c);
            }
        } else {
                timeoutTitle.setText(getString(R.string.knox_security_timeout, mKnoxName));
        }

        isEnabledShowBtnBg = (Settings.System.getInt(getContentResolver(),
                "show_button_background", 0) != 0);
        mActionBar = getActionBar();
        if (mActionBar != null) {
            Log.d("KnoxSettingsTimeoutActivity", "mAction != null");
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionBar.setCustomView(R.layout.knox_custom_actionbar_done_cancel);
        }
        // The caller passes a long, which is narrowed to int here, so all later comparisons work
        // on int timeouts.
        currentTimeout = (int)getIntent().getLongExtra("timeoutValue", -1);
        // timeoutEntriesList is still empty at this point, so this yields -1; selectCurrentTimeout
        // relies on that -1 to fall back to the last row when the current timeout is not listed.
        selectedValue = getTimeoutListIndexByTimeoutValue(currentTimeout);
        initButtonOnClick();
        setUpTimeoutList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onRestoreInstanceState runs after onCreate has built the adapter, so a restored
        // selectedValue only reaches the checked row through this call.
        if (mListAdapter != null)
            mListAdapter.setCheckedPosition(selectedValue);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

            // Screen pinning is exited each time the window gains focus, so these settings never
            // stay pinned.
            if (am.isInLockTaskMode()) {
                Log.d("KnoxSettingsTimeoutActivity",
                        "Pin window not supported for KNOX Settings - disabling it");
                stopLockTask();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the list index under the same key the intent uses for a timeout, so the restore
        // code reads it back as an index.
        outState.putInt("timeoutValue", selectedValue);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            selectedValue = savedInstanceState.getInt("timeoutValue", -1);
        }
    }

    public void handleCancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void handleOk(View view) {
        Intent finish = new Intent();
        Bundle b = new Bundle();
        // selectedValue must be a valid index here; the index is turned back into milliseconds
        // before it is returned.
        b.putInt("timeoutValue", getTimeoutValueByListIndex(selectedValue));
        Log.d("KnoxSettingsTimeoutActivity",
                "selected timeout value is " + getTimeoutValueByListIndex(selectedValue));
        finish.putExtras(b);
        setResult(RESULT_OK, finish);
        finish();
    }

    private void initButtonOnClick() {
        // Cancel lives in the activity layout, while Done is found inside the action bar's custom
        // view, so Done is only wired when an action bar exists.
        mCancelButton = (Button) findViewById(R.id.menu_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleCancel(v);
            }
        });
        if (isEnabledShowBtnBg)
            mCancelButton.setBackgroundResource(R.drawable.tw_btn_background_material_light);
        if (mActionBar != null) {
            View v = mActionBar.getCustomView();
            if (v != null) {
                mSaveButton = (Button) v.findViewById(R.id.menu_done);
                mSaveButton.setText(R.string.done);
                mSaveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        handleOk(v);
                    }
                });
            }
        }
    }

    private void setUpTimeoutList() {
        // Entries must be filtered and selectedValue set before the adapter is built, because the
        // adapter receives both the labels and the checked index.
        prepareTimeoutList();
        mListView = (ListView) findViewById(R.id.timeout_list);
        mListAdapter = new KnoxSettingsTimeoutListAdapter(this, R.layout.knox_settings_timeout_list_item, getTimeoutValues(),selectedValue);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedValue=position;
                // A tap both selects and confirms, returning the result at once without waiting
                // for Done.
                handleOk(null);
            }

        });
        mListView.setItemsCanFocus(false);
        mListView.requestFocus();
        // Scrolls the list so the checked row is visible.
        mListView.setSelection(selectedValue);
    }

    private void prepareTimeoutList() {
        initTimeoutEntries();
        disableUnusableTimeouts();
        // Selection must come after filtering, since removing and inserting rows shifts the
        // indexes.
        selectCurrentTimeout();
    }

    private void initTimeoutEntries() {
        // Clearing keeps repeated calls from adding the array twice.
        timeoutEntriesList.clear();
        String[] timeoutValuesAsString = getResources().getStringArray(R.array.security_timeout_values);
        for(String timeout : timeoutValuesAsString) {
            Integer key = Integer.valueOf(timeout);
            String value = "";
            switch(key) {
            case 0:
                value = getString(R.string.when_screen_turns_off);
                break;
            case -1:
                value = getString(R.string.text_security_timeout_msg_installing_or_restarting_b2c);
                break;
            default:
                value = getString(R.string.text_security_timeout_msg_b2c,
                        String.format(getString(R.string.minutes), key / 1000 / 60));
                break;
            }
            timeoutEntriesList.add(new TimeoutEntry(key, value));
        }
    }

    private void disableUnusableTimeouts() {
        DevicePolicyManager dpm = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The largest key in the resource list, or -1 when the list is empty.
        int timeoutLimit = getMaxEntryFromList();
        // Zero or less from the policy manager means no admin limit, and then the list's own
        // maximum applies.
        long maxTimeoutFromMdm = dpm != null ? dpm.getMaximumTimeToLock(null) : 0;
        // Example: a policy limit of 450000 ms and a list maximum of 1800000 ms give maxTimeout
        // 450000; with no policy limit it is 1800000.
        long maxTimeout = maxTimeoutFromMdm >= 1 ? Math.min(maxTimeoutFromMdm, timeoutLimit) : timeoutLimit;
        // Returning here leaves the list unchanged; this happens when the largest key is 0.
        if(maxTimeout == 0) return;
        ArrayList<TimeoutEntry> revisedEntries = new ArrayList<TimeoutEntry>();
        for(int i = 0; i < timeoutEntriesList.size(); i ++) {
            Integer key = timeoutEntriesList.get(i).getKey();
            if( maxTimeoutFromMdm <= 0 || (key.intValue() != 0 && key.intValue() != -1) ) { /* Screen-off and install/restart entries are dropped under an MDM limit */
                if(key <= maxTimeout) { /* Timeout should be lesser or equal to timeout limit */
                    revisedEntries.add(timeoutEntriesList.get(i));
                }
                // A custom current value that lies strictly between two neighbouring keys of the
                // unfiltered list is inserted right after the lower one. For example, 90000
                // between 60000 and 120000 becomes its own row labelled as minutes plus seconds.
                if(!isInDefaultTimeoutList(currentTimeout) && currentTimeout < maxTimeout &&
                   i < timeoutEntriesList.size() - 1 && currentTimeout > timeoutEntriesList.get(i).getKey() &&
                   currentTimeout < timeoutEntriesList.get(i + 1).getKey()) {
                    revisedEntries.add(new TimeoutEntry(Integer.valueOf(currentTimeout),
                            getTimeoutNewEntry(currentTimeout)));
                }
            }
        }
        // A policy limit that matches no listed value is added as a final row, labelled as the
        // maximum, so the largest allowed timeout can still be picked.
        if(!isInDefaultTimeoutList(maxTimeout) && maxTimeout < timeoutLimit) {
            String value = getString(R.string.lock_timeout_max, getTimeoutNewEntry(maxTimeout));
            revisedEntries.add(new TimeoutEntry(Integer.valueOf((int)maxTimeout), value));
        }
        // The field is replaced instead of edited, so the earlier indexes in this loop stay valid
        // while it runs.
        timeoutEntriesList = revisedEntries;
    }

    private void selectCurrentTimeout() {
        for(int i = 0; i < timeoutEntriesList.size(); i++) {
            // Integer against int unboxes, so the check compares numbers; if several rows match,
            // the last one wins.
            if(timeoutEntriesList.get(i).getKey() == currentTimeout) {
                selectedValue = i;
            }
        }
        // When the current timeout was filtered out or never listed, the last row is chosen
        // instead. That row is the added policy maximum when one was added, and it is -1 if the
        // list is empty.
        if (selectedValue == -1) {
            selectedValue = timeoutEntriesList.size() - 1;
        }
    }

    private ArrayList<String> getTimeoutValues() {
        ArrayList<String> timeoutValues = new ArrayList<String>();
        for(TimeoutEntry entry : timeoutEntriesList) {
            timeoutValues.add(entry.getValue());
        }
        return timeoutValues;
    }

    private int getTimeoutListIndexByTimeoutValue(long timeoutValue) {
        int idx = 0;
        for(TimeoutEntry entry : timeoutEntriesList) {
            // Integer against long unboxes to a numeric compare; the first matching row's index is
            // returned.
            if(entry.getKey() == timeoutValue){
                return idx;
            }
            idx++;
        }
        return -1;
    }

    private int getTimeoutValueByListIndex(int idx) {
        // Throws for an index outside the list, including -1.
        return timeoutEntriesList.get(idx).getKey();
    }

    private boolean isInDefaultTimeoutList(long timeout) {
        // Re-reads the unfiltered resource array on each call, so inserted custom or maximum
        // entries never count as defaults.
        String[] timeoutDefaultList = getResources().getStringArray(R.array.security_timeout_values);
        if (timeoutDefaultList != null) {
            for (int i = 0; i < timeoutDefaultList.length; i++) {
                // Long against long unboxes here, so the values are compared rather than object
                // identity.
                if (Long.valueOf(timeoutDefaultList[i]) == timeout) {
                    return true;
                }
            }
        }
        return false;
    }

    private int getMaxEntryFromList() {
        // Starting at -1 makes an empty list return -1, since -1 is also the smallest special key.
        int max = -1;
        for(TimeoutEntry entry : timeoutEntriesList) {
            if(max <= entry.getKey()) {
                max = entry.getKey();
            }
        }
        return max;
    }

    private String getTimeoutNewEntry(long timeoutValue) {
            // Splits milliseconds into whole minutes and the leftover seconds, dropping any
            // sub-second part. For example, 90500 gives 90 s, which becomes 1 minute and 30
            // seconds.
            long seconds = timeoutValue / 1000;
            long minutes = seconds / 60;
            seconds = seconds % 60;
            String value = "";
            if (minutes > 0) {
                value = String.format(getResources().getQuantityString(R.plurals.lock_timeout_minutes, (int)minutes), (int)minutes);
            }
            // The space is added only when both parts are present, so 120000 gives just the
            // minutes text and anything under 1000 ms gives no text.
            if (minutes > 0 && seconds > 0) {
                value += " ";
            }
            if (seconds > 0) {
                value += String.format(getResources().getQuantityString(R.plurals.lock_timeout_seconds, (int)seconds), (int)seconds);
            }
            KnoxLog.i("KnoxSettingsTimeoutActivity","getTimeoutNewEntry : "+ value);
            return value;
    }
}
