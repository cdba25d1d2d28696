/*
 * Shows a Samsung account confirmation screen inside the setup wizard's title window. The screen
 * holds the stored account ID, a password field whose masking follows a show-password checkbox,
 * and Cancel and OK buttons. onCreate inflates the layout, looks up the views, wires their
 * listeners, and only then fills in the account text. Cancel finishes the activity.
 */
package com.sec.knox.containeragent2.ui.bnr;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.knoxsetupwizard.SetupWizardTitleWindow;

public class ConfirmSamsungAccount extends SetupWizardTitleWindow {

    private EditText et_password = null;
    private CheckBox cb_showPassword = null;
    private TextView tv_forgotPassword = null;
    private TextView tv_account = null;
    /**
     * Fetched in onCreate.
     */
    private DevicePolicyManager mDPM;
    Context context = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samsung_account);
        context = this;
        mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        et_password = (EditText) findViewById(R.id.textFieldVerifyAcountPassword);
        cb_showPassword = (CheckBox) findViewById(R.id.checkboxShowPassword);
        tv_forgotPassword = (TextView) findViewById(R.id.forgot_password);
        tv_account = (TextView) findViewById(R.id.txt_account);

        // Checked swaps in the single-line transformation, which shows the password as plain text.
        // Unchecked restores the password transformation, which masks it.
        cb_showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton view, final boolean value) {
                if(value) {
                    et_password.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                } else {
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        tv_forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The resource id is spelled "btn_cancle" in the layout; pressing it closes the screen.
        LinearLayout btnPrev = (LinearLayout) findViewById(R.id.btn_cancle);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout btnNext = (LinearLayout) findViewById(R.id.btn_ok);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Must come after the findViewById calls, because getSamsungAccount writes into
        // tv_account.
        getSamsungAccount();
    }
    public void getSamsungAccount() {
        SharedPreferences mPrefs = getSharedPreferences("samsungAccount", MODE_PRIVATE);
        String samsungAccount = mPrefs.getString("accountId", "");
        if ("".equals(samsungAccount)) {
            samsungAccount = "null@account.com";
        }
        tv_account.setText(samsungAccount);
    }

}
