/*
 * Tests the terms screen text (R.id.eula_text1) by container kind, sales code and CSC country, and
 * what a tapped link does. The country is set by writing a customer.xml into a temporary folder
 * and pointing persist.sys.omc_path at it. start() builds a new activity each time, so property
 * and container changes made between calls take effect. tapLink puts a URL span into the text,
 * registers one handler for it and sends a tap; whether the handler counts depends on
 * PersonaDeviceState.disabledApplications.
 */
package com.sec.knox.containeragent2.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PersonaInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PersonaDeviceState;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.sec.knox.containeragent2.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/** The terms screen, its text by container kind and CSC country, and its link policy. */
@RunWith(RobolectricTestRunner.class)
public class KnoxSettingsShowTermsAndConditionsActivityTest {
    /**
     * Used both in the span and in the resolved VIEW intent, so the tap's intent matches the
     * registered handler.
     */
    private static final String URL = "http://example.com/terms";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PersonaInfo info;

    @Before
    public void setUp() throws IOException {
        ShadowProcess.setUid(100 * 100000 + 10000);
        // Kept so tests can flip isUserManaged on container 100 before reopening the screen.
        info = PersonaDeviceState.addContainer(100, "Work");
        // Default country UK, for which the managed terms read "Wi-Fi".
        country("UK");
    }

    /** The device's CSC customer file, in the OMC folder that CscParser reads first. */
    private void country(String country) throws IOException {
        // A new folder per call, so a later country() call never rewrites the file an earlier
        // screen read; the property is simply repointed.
        File dir = tmp.newFolder();
        try (FileWriter w = new FileWriter(new File(dir, "customer.xml"))) {
            w.write("<CustomerData><GeneralInfo><Country>" + country + "</Country></GeneralInfo></CustomerData>");
        }
        ShadowSystemProperties.override("persist.sys.omc_path", dir.getPath());
    }

    private TextView start() {
        return Robolectric.buildActivity(KnoxSettingsShowTermsAndConditionsActivity.class)
                .setup().get().findViewById(R.id.eula_text1);
    }

    private String text() {
        return start().getText().toString();
    }

    @Test
    public void personalAndCarrierContainersShowTheirTerms() {
        // A user-managed container gets personal terms: "rest of the device" and no mention of an
        // administrator.
        info.isUserManaged = true;
        String text = text();
        assertTrue(text, text.contains("rest of the device") && !text.contains("administrator"));
        // The VZW sales code switches the wording to "rest of the phone".
        ShadowSystemProperties.override("persist.omc.sales_code", "VZW");
        assertTrue(text(), text().contains("rest of the phone"));
    }

    @Test
    public void plainTermsAndChinaReadsWlan() throws IOException {
        String plain = text();
        assertTrue(plain, plain.contains("Your administrator manages") && plain.contains("Wi-Fi"));
        // Country China replaces "Wi-Fi" with "WLAN", for managed and user-managed terms alike.
        country("China");
        assertTrue(text().contains("WLAN"));
        info.isUserManaged = true;
        String text = text();
        assertTrue(text, text.contains("WLAN") && !text.contains("Wi-Fi"));
    }

    /** Taps a link to URL in the terms text, which one app handles; returns what was started. */
    private Intent tapLink(boolean handlerEnabled) {
        TextView tv = start();
        SpannableString s = new SpannableString("see " + URL);
        // "see " is 4 characters, so the span covers offsets 4 to the end, exactly the URL.
        s.setSpan(new URLSpan(URL), 4, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(s);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.browser";
        ri.activityInfo.name = "Browser";
        shadowOf(tv.getContext().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)), ri);
        if (!handlerEnabled) {
            // With the handler's package in disabledApplications,
            // ApplicationPolicy.getApplicationStateEnabled returns false for it.
            PersonaDeviceState.disabledApplications.add("com.example.browser");
        }
        // Lays the view out so getLayout() is non-null and touch coordinates map to characters.
        tv.layout(0, 0, 1000, 1000);
        // x is at character offset 10, inside the span (4 to end), shifted by the left padding; y
        // is 2 pixels into the first line.
        float x = tv.getLayout().getPrimaryHorizontal(10) + tv.getTotalPaddingLeft();
        float y = tv.getTotalPaddingTop() + 2;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 10 ms apart make a tap that the link handling sees.
        tv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        tv.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        return shadowOf((Activity) tv.getContext()).getNextStartedActivity();
    }

    @Test
    public void linkOpensOnlyWhenThePolicyEnablesAHandler() {
        // Enabled handler: a VIEW intent with the URL starts and no toast is shown.
        assertEquals(Uri.parse(URL), tapLink(true).getData());
        assertNull(ShadowToast.getLatestToast());
        // Disabled handler: nothing starts and the screen shows the no-app toast instead.
        assertNull(tapLink(false));
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
    }
}
