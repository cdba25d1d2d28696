package com.sec.knox.containeragent2.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersonaDeviceState;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sec.knox.containeragent2.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class KnoxSettingsTimeoutActivityTest {
    private KnoxSettingsTimeoutActivity activity;

    @Before
    public void setUp() {
        ShadowProcess.setUid(100 * 100000 + 10000);
        PersonaDeviceState.addContainer(100, "Work");
    }

    private void open(long timeout) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KnoxSettingsTimeoutActivity.class)
                .putExtra("timeoutValue", timeout);
        activity = Robolectric.buildActivity(KnoxSettingsTimeoutActivity.class, intent).setup().get();
    }

    private List<String> entries() {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.timeout_list)).getAdapter();
        List<String> list = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            list.add((String) adapter.getItem(i));
        }
        return list;
    }

    @Test
    public void pickingAnEntryReturnsItsValue() {
        open(600000L);
        assertEquals(6, entries().size());
        ListView list = (ListView) activity.findViewById(R.id.timeout_list);
        int pos = entries().indexOf("After 5 minutes");
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(300000, shadowOf(activity).getResultIntent().getIntExtra("timeoutValue", 0));
    }

    @Test
    public void cancelReturnsNothing() {
        open(600000L);
        activity.findViewById(R.id.menu_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void policyMaximumCapsTheList() {
        DevicePolicyManager dpm = (DevicePolicyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName("com.example.mdm", "com.example.mdm.Admin");
        shadowOf(dpm).setActiveAdmin(admin);
        dpm.setMaximumTimeToLock(admin, 450000L);
        open(600000L);
        assertEquals(List.of("After 1 minutes", "After 5 minutes", "Maximum: 7 minutes 30 seconds"), entries());
        activity.findViewById(R.id.menu_done).performClick();
        assertEquals(450000, shadowOf(activity).getResultIntent().getIntExtra("timeoutValue", 0));
    }
}
