package com.sec.knox.containeragent2.ui.bnr;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Base window of the backup and restore screens. It keeps the action bar title that a screen sets
 * with setActionBarTitle and shows it on the target context, the screen in front, which each
 * screen hands over in onResume with setTargetContext(this).
 */
public class KnoxBackupTitleWindow extends Activity {

    private Context mTargetContext = null;

    private String mActionBarTitle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A title set in onCreate, before the screen hands over its target, goes to this window.
        mTargetContext = this;
    }

    /**
     * The title kept so far is shown again on the new target.
     */
    public void setTargetContext(Context context) {
        mTargetContext = context;
        if (mActionBarTitle != null) {
            setActionBarTitle(mActionBarTitle);
        }
    }

    public void setActionBarTitle(String title) {
        mActionBarTitle = title;
        Activity target = (mTargetContext instanceof Activity) ? (Activity) mTargetContext : this;
        ActionBar actionBar = target.getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow, which the restore screen shows when started from settings, acts as Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        mTargetContext = null;
        super.onDestroy();
    }
}
