/*
 * Tests the screen that renames a container and changes its icon. save() picks the user through
 * the process UID, builds the activity, types a name and clicks the save menu item. Effects are
 * read from PersonaDeviceState: container names, personaIcons, and calls, a list with one string
 * per framework call made, so an empty list means nothing was changed. The icon tests drive an
 * image pick through a registered content-resolver cursor and a delivered activity result.
 */
package com.sec.knox.containeragent2.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.PersonaDeviceState;
import android.widget.EditText;

import com.sec.knox.containeragent2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowProcess;

/** Rename the container and change its icon, from the screen's manifest entry. */
@RunWith(RobolectricTestRunner.class)
public class KnoxSettingsPersonalActivityTest {
    /**
     * Holds the PNG written for the icon pick; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Bitmap icon;

    @Before
    public void setUp() {
        PersonaDeviceState.addContainer(100, "Work");
        // A 4x4 current icon, so the icon tests can tell by identity and width whether it was
        // replaced.
        icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        PersonaDeviceState.personaIcons.put(100, icon);
    }

    /** Opens the screen as the user, types the name and saves. */
    private Activity save(int user, String name) {
        // UID is user * 100000 + 10000; user 0 gives 10000, which runs as the owner user rather
        // than a container.
        ShadowProcess.setUid(user * 100000 + 10000);
        Activity a = Robolectric.buildActivity(KnoxSettingsPersonalActivity.class).setup().get();
        // null skips typing and saves whatever the field already holds.
        if (name != null) {
            ((EditText) a.findViewById(R.id.knox_name)).setText(name);
        }
        shadowOf(a).clickMenuItem(R.id.action_save);
        return a;
    }

    @Test
    public void aNewNameIsSaved() {
        assertTrue(save(100, "Office").isFinishing());
        assertEquals("Office", PersonaDeviceState.containers.get(100).name);
        // Exactly one call is expected, formatted "setPersonaName <id> <name>".
        assertEquals(Arrays.asList("setPersonaName 100 Office"), PersonaDeviceState.calls);
    }

    @Test
    public void theSameOrAnEmptyNameOrAnOwnerUserChangesNothing() {
        // The same name, an empty name and a save as user 0 each make no call, so the name stays
        // "Work" and calls stays empty.
        save(100, "Work");
        save(100, "");
        save(0, "Office");
        assertEquals("Work", PersonaDeviceState.containers.get(100).name);
        assertTrue(PersonaDeviceState.calls.isEmpty());
    }

    @Test
    public void aPickedImageBecomesTheIcon() throws IOException {
        ShadowProcess.setUid(100 * 100000 + 10000);
        Activity a = Robolectric.buildActivity(KnoxSettingsPersonalActivity.class).setup().get();
        File png = tmp.newFile("icon.png");
        Bitmap picked = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        // Writes a real 8x8 PNG; the cursor's _data column points at its path, which the screen
        // decodes.
        try (FileOutputStream out = new FileOutputStream(png)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.parse("content://com.example.gallery/images/7");
        RoboCursor c = new RoboCursor();
        c.setColumnNames(Arrays.asList("_data"));
        c.setResults(new Object[][] {{png.getPath()}});
        shadowOf(a.getContentResolver()).setCursor(uri, c);
        a.findViewById(R.id.knox_icon).performClick();
        // Clicking the icon starts a chooser for a result; receiveResult answers that request with
        // RESULT_OK and the picked URI.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertEquals(Arrays.asList("setPersonaIcon 100"), PersonaDeviceState.calls);
        // The icon is a new bitmap with the picked image's width of 8, not the original 4x4.
        assertNotSame(icon, PersonaDeviceState.personaIcons.get(100));
        assertEquals(8, PersonaDeviceState.personaIcons.get(100).getWidth());
    }

    @Test
    public void anImageWithoutAFilePathKeepsTheIcon() {
        ShadowProcess.setUid(100 * 100000 + 10000);
        Activity a = Robolectric.buildActivity(KnoxSettingsPersonalActivity.class).setup().get();
        Uri uri = Uri.parse("content://com.example.files/images/7");
        RoboCursor c = new RoboCursor();
        // The cursor has only _display_name and no _data column, so no file path is found; saving
        // still finishes but makes no call and keeps the same icon.
        c.setColumnNames(Arrays.asList("_display_name"));
        c.setResults(new Object[][] {{"icon.png"}});
        shadowOf(a.getContentResolver()).setCursor(uri, c);
        a.findViewById(R.id.knox_icon).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertTrue(a.isFinishing());
        assertTrue(PersonaDeviceState.calls.isEmpty());
        assertSame(icon, PersonaDeviceState.personaIcons.get(100));
    }
}
