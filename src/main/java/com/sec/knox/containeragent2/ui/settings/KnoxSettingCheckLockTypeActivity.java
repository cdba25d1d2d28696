/*
 * onCreate reads the keyguard features disabled across all admins, passing a null admin. It then
 * either starts the lock confirmation through the settings helper with request code 1033, or
 * cancels at once. onActivityResult turns only RESULT_OK for that same request code into
 * RESULT_OK; every other outcome becomes RESULT_CANCELED. Both paths hand the caller's own launch
 * intent back as the result data and then finish.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sec.knox.containeragent2.ui.settings.password.KnoxSettingsChooseLockSettingsHelper;

/**
 * Asks the user to confirm the lock, unless trust agents are disabled by
 * policy, and returns the outcome as the activity result.
 */
public class KnoxSettingCheckLockTypeActivity extends Activity {

    /**
     * Created in onCreate before any confirmation is launched.
     */
    private KnoxSettingsChooseLockSettingsHelper mChooseLockSettingshelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ContainerAgent2",
                "KnoxSettingCheckLockTypeActivity onCreate in overlay_post_container_v24");
        mChooseLockSettingshelper = new KnoxSettingsChooseLockSettingsHelper(this);
        DevicePolicyManager dpm = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Trust agents count as allowed when the KEYGUARD_DISABLE_TRUST_AGENTS bit is clear in the
        // combined mask.
        boolean isAllowed = (dpm
                .getKeyguardDisabledFeatures(null) & DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS) == 0;
        Log.d("ContainerAgent2",
                "KnoxSettingCheckLockTypeActivity onCreate come from trust agent. isAllowed: "
                + isAllowed);
        if (isAllowed) {
            // This request code must match the one checked in onActivityResult, or a confirmed
            // lock would be reported as canceled.
            boolean result = mChooseLockSettingshelper.launchConfirmationActivity(
                    1033, null, null);
            Log.d("ContainerAgent2", "KnoxSettingCheckLockTypeActivity onCreate result: "
                    + result);
        } else {
            Log.d("ContainerAgent2",
                    "KnoxSettingCheckLockTypeActivity onCreate send intent back");
            setResult(RESULT_CANCELED, getIntent());
            // Finishes without showing anything, so the caller gets RESULT_CANCELED straight away.
            this.finish();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("ContainerAgent2",
                "KnoxSettingCheckLockTypeActivity onActivityResult Result code : " + resultCode
                + ", Request code : " + requestCode);
        // A canceled or failed confirmation, or a result for any other request code, ends in
        // RESULT_CANCELED.
        if ((resultCode == RESULT_OK)
                && (requestCode == 1033)) {
            Log.d("ContainerAgent2", "KnoxSettingCheckLockTypeActivity onActivityResult send result OK.");
            setResult(RESULT_OK, getIntent());
        } else {
            Log.d("ContainerAgent2",
                    "KnoxSettingCheckLockTypeActivity onActivityResult send result canceled.");
            setResult(RESULT_CANCELED, getIntent());
        }
        // Finishes in both branches, so the activity lasts for only one confirmation round.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("ContainerAgent2", "KnoxSettingCheckLockTypeActivity onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("ContainerAgent2", "KnoxSettingCheckLockTypeActivity onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v("ContainerAgent2", "KnoxSettingCheckLockTypeActivity onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v("ContainerAgent2", "KnoxSettingCheckLockTypeActivity onDestroy");
    }
}
