/*
 * Tests the backup PIN screen, where the PIN is typed twice and saved only when both entries
 * match. type() sets the PIN field and returns the information text, next() clicks Next, and the
 * saved PIN is read back from the BACKUP_PIN preferences under "key".
 */
package com.sec.knox.containeragent2.ui.settings.password;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.settings.Utils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class KnoxSettingsBackupPINActivityTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(KnoxSettingsBackupPINActivity.class);
    }

    private String type(String pin) {
        ((EditText) activity.findViewById(R.id.pin_field)).setText(pin);
        return ((TextView) activity.findViewById(R.id.pin_information_view)).getText().toString();
    }

    private boolean nextEnabled() {
        return activity.findViewById(R.id.next_button).isEnabled();
    }

    private void next() {
        activity.findViewById(R.id.next_button).performClick();
    }

    @Test
    public void samePinTwiceIsSaved() {
        type("1234");
        next();
        // After the first Next the same field is reused to confirm.
        assertEquals("Confirm your PIN", type("1234"));
        next();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("1234", Utils.loadPreferenceAsString(activity, "BACKUP_PIN", "key"));
    }

    @Test
    public void pinRules() {
        assertFalse(nextEnabled());
        // 2 digits is too short and 17 too long, so accepted lengths run from 4 to 16; Next stays
        // disabled for both.
        assertEquals("PIN must have at least 4 digits", type("12"));
        assertEquals("PIN must have at most 16 digits", type("12345678901234567"));
        assertFalse(nextEnabled());
        type("1234");
        next();
        type("1235");
        next();
        // A mismatched confirmation keeps the screen open, shows an error and stores nothing, so
        // the preference reads back "".
        assertFalse(activity.isFinishing());
        assertEquals("Incorrect backup PIN", ((TextView) activity.findViewById(R.id.pin_information_view)).getText().toString());
        assertEquals("", Utils.loadPreferenceAsString(activity, "BACKUP_PIN", "key"));
        activity.findViewById(R.id.cancel_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
