/*
 * Shows a lock-screen notice with the license error text from KLMSUtils. On each resume it picks
 * one of three states from the license status. Status -1 shows a spinner and hides the button.
 * Status 90 finishes at once. Any other value shows an OK button that closes the screen. The
 * static mActivity holds the live instance from onCreate to onDestroy.
 */
package com.sec.knox.containeragent2.ui.klms;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sec.knox.containeragent2.R;

public class ContainerKLMSLockedActivity extends Activity {
    private Button        btn_ok                                    = null;
    /**
     * Null whenever no instance lies between onCreate and onDestroy; other code can use it to
     * reach the showing screen.
     */
    public static Activity mActivity = null;
    
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The secure flag keeps the content out of screenshots, and show-when-locked lets the
        // screen appear over the keyguard.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.klmslocked_template);
        mActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        TextView textView = (TextView)findViewById(R.id.textViewConfirmPassword);
        textView.setText(KLMSUtils.getInstance().getKLMSErrorText(getApplicationContext()));
        
        btn_ok = (Button)findViewById(R.id.lock_btn_ok);
        btn_ok.setOnClickListener ( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        
        // The status is fetched again for each comparison, so the two branches may see different
        // values if it changes in between.
        if(KLMSUtils.getInstance().getKLMSLicenseStatus(getApplicationContext()) == -1) {
            ProgressBar circleProgress = (ProgressBar)findViewById(R.id.progressCircleInstall);
            circleProgress.setVisibility(View.VISIBLE);
            
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            btn_ok.setVisibility(View.INVISIBLE);
            
        } else if (KLMSUtils.getInstance().getKLMSLicenseStatus(getApplicationContext()) == 90) {
            Log.d("ContainerKLMSLockedActivity: ", "currently license is okay.. finish this activity... ");
            finish();
        } else {
            ProgressBar circleProgress = (ProgressBar)findViewById(R.id.progressCircleInstall);
            circleProgress.setVisibility(View.INVISIBLE);
            
            btn_ok.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivity = null;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing the menu on every prepare means no options menu items are ever shown.
        menu.clear();
        return true;
    }
}
