/*
 * Checks the container keyboard screen against a fixed list of four input methods, with Alpha
 * first enabled and the default. open builds the screen and takes its first fragment, keys lists
 * the keyboard category's preference keys in order, and click toggles a keyboard row and idles the
 * main looper before the ENABLED_INPUT_METHODS and DEFAULT_INPUT_METHOD secure settings are read
 * back. System-property overrides decide which keyboards the screen leaves out.
 */
package com.sec.knox.containeragent2.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.os.PersonaDeviceState;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;

/** The container's keyboards, from the screen's manifest entry. */
@RunWith(RobolectricTestRunner.class)
public class KnoxSettingsInputMethodActivityTest {
    /**
     * Ids take the package/short-class form the platform gives an input method, and they double as
     * the rows' preference keys.
     */
    private static final String ALPHA = "com.a/.Ime";
    private static final String BETA = "com.b/.Ime";
    private static final String KEYPAD = "com.sec.android.inputmethod/.SamsungKeypad";
    private ContentResolver cr;
    private ActivityController<KnoxSettingsInputMethodActivity> controller;
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        ShadowProcess.setUid(100 * 100000 + 10000);
        PersonaDeviceState.addContainer(100, "Work");
        Application app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        // Four input methods in this order: Alpha, a notes keyboard, the keypad and Beta; the
        // notes one is absent from the listed keys in every test here.
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setInputMethodInfoList(new ArrayList<>(Arrays.asList(
                        new InputMethodInfo("com.a", "com.a.Ime", "Alpha", null),
                        new InputMethodInfo("com.sevenknowledge.sevennotesproduct.samsung",
                                "com.sevenknowledge.sevennotesproduct.samsung.Ime", "Notes", null),
                        new InputMethodInfo("com.sec.android.inputmethod",
                                "com.sec.android.inputmethod.SamsungKeypad", "Keypad", null),
                        new InputMethodInfo("com.b", "com.b.Ime", "Beta", null))));
        // Alpha starts as both the only enabled keyboard and the default.
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_INPUT_METHODS, ALPHA);
        Settings.Secure.putString(cr, Settings.Secure.DEFAULT_INPUT_METHOD, ALPHA);
    }

    private void open() {
        controller = Robolectric.buildActivity(KnoxSettingsInputMethodActivity.class).setup();
        // The fragment is taken as the first one the manager holds rather than by container id.
        fragment = (PreferenceFragment) controller.get().getFragmentManager().getFragments().get(0);
    }

    private List<String> keys() {
        PreferenceGroup g = (PreferenceGroup) fragment.findPreference("knox_keyboard_settings_category");
        List<String> l = new ArrayList<>();
        for (int i = 0; i < g.getPreferenceCount(); i++) {
            l.add(g.getPreference(i).getKey());
        }
        return l;
    }

    private TwoStatePreference click(String id) {
        TwoStatePreference p = (TwoStatePreference) fragment.findPreference(id);
        p.performClick(fragment.getPreferenceScreen());
        // Idling runs the posted work so the settings are written before they are read back.
        ShadowLooper.idleMainLooper();
        return p;
    }

    private String secure(String name) {
        return Settings.Secure.getString(cr, name);
    }

    @Test
    public void keyboardsAreListedAndSwitchingThemWritesTheSettings() {
        // With this country code the keypad is left out, so only Alpha and Beta follow the
        // current-keyboard row.
        ShadowSystemProperties.override("ro.csc.country_code", "China");
        open();
        assertEquals(Arrays.asList("current_input_method", ALPHA, BETA), keys());
        assertEquals("Alpha", fragment.findPreference("current_input_method").getSummary().toString());
        assertTrue(((TwoStatePreference) fragment.findPreference(ALPHA)).isChecked());
        assertTrue(click(BETA).isChecked());
        // Enabling appends to the colon-separated list, giving Alpha:Beta.
        assertEquals(ALPHA + ":" + BETA, secure(Settings.Secure.ENABLED_INPUT_METHODS));
        assertFalse(click(ALPHA).isChecked());
        // Disabling the default removes it from the list and moves the default to the remaining
        // keyboard, which the summary row then names.
        assertEquals(BETA, secure(Settings.Secure.ENABLED_INPUT_METHODS));
        assertEquals(BETA, secure(Settings.Secure.DEFAULT_INPUT_METHOD));
        assertEquals("Beta", fragment.findPreference("current_input_method").getSummary().toString());
    }

    @Test
    public void samsungKeypadIsHiddenOnlyForItsCountriesAndCarriers() {
        open();
        // Without overrides the keypad is listed, after Beta even though it comes before Beta in
        // the input-method list.
        assertEquals(Arrays.asList("current_input_method", ALPHA, BETA, KEYPAD), keys());
        // Overriding only the sales code is enough to hide the keypad again.
        ShadowSystemProperties.override("ro.csc.sales_code", "KDI");
        open();
        assertFalse(keys().contains(KEYPAD));
    }

    @Test
    public void theOnlyKeyboardCannotBeTurnedOff() {
        shadowOf((InputMethodManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.INPUT_METHOD_SERVICE)).setInputMethodInfoList(
                        new ArrayList<>(Arrays.asList(new InputMethodInfo("com.a", "com.a.Ime", "Alpha", null))));
        open();
        // Clicking the only keyboard leaves it ticked and the enabled list unchanged.
        assertTrue(click(ALPHA).isChecked());
        assertEquals(ALPHA, secure(Settings.Secure.ENABLED_INPUT_METHODS));
    }
}
