/*
 * Tests the account confirmation screen: it shows the account id stored in shared preferences, or
 * a placeholder when none is stored; the check box switches the password field between masked and
 * plain text; and Cancel finishes the screen.
 */
package com.sec.knox.containeragent2.ui.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sec.knox.containeragent2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfirmSamsungAccountTest {

    private static ConfirmSamsungAccount open() {
        return Robolectric.buildActivity(ConfirmSamsungAccount.class).setup().get();
    }

    private static String account(ConfirmSamsungAccount activity) {
        return ((TextView) activity.findViewById(R.id.txt_account)).getText().toString();
    }

    @Test
    public void showsTheStoredAccountUnmasksOnRequestAndCancelCloses() {
        // commit writes the value synchronously, so the screen reads it in onCreate.
        RuntimeEnvironment.getApplication().getSharedPreferences("samsungAccount", Context.MODE_PRIVATE)
                .edit().putString("accountId", "me@example.com").commit();
        ConfirmSamsungAccount activity = open();
        assertEquals("me@example.com", account(activity));

        EditText password = activity.findViewById(R.id.textFieldVerifyAcountPassword);
        CheckBox show = activity.findViewById(R.id.checkboxShowPassword);
        show.setChecked(true);
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Unchecking puts the password mask back.
        show.setChecked(false);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        activity.findViewById(R.id.btn_cancle).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAStoredAccountShowsThePlaceholder() {
        // The preference is absent here, so the screen falls back to this fixed text.
        assertEquals("null@account.com", account(open()));
    }
}
