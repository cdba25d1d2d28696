/*
 * Drives the lock screen activity for container 100 under Robolectric. setUp marks the container
 * locked, with PIN 1234 and a disabled home launcher. start() builds the activity from a HOME
 * intent that can carry a launchIntent extra, and pin() clicks digit buttons and OK, then drains
 * the main looper. Results are read from PersonaDeviceState: recorded calls, failed-attempt
 * counts, admin locks and removals. Shadows supply broadcasts, started activities, dialogs and
 * toasts, alongside settings and component states. Plain unlocks expect event 3 and unlocks after
 * a requested password change expect event 5; failure limits, forgot-password, a binder-thread
 * callback, back and user switch are covered too.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PersonaState;
import android.os.Looper;
import android.os.PersonaDeviceState;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sec.knox.containeragent2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The lock screen activity, started as the container's home (its manifest entry) while it is locked. */
@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {
    /**
     * Flattened component of the container's home launcher: setUp lists it as disabled, and the
     * right-PIN test expects it enabled again after the unlock.
     */
    private static final String HOME = "com.example.home/com.example.home.Home";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // 100 × 100000 + 10000 = 10,010,000, which under Android's per-user UID split puts the
        // process in user 100, the container registered on the next line.
        ShadowProcess.setUid(100 * 100000 + 10000);
        PersonaDeviceState.addContainer(100, "Work");
        PersonaDeviceState.setState(100, PersonaState.LOCKED);
        // The home launcher is on the container's disabled list while it is locked, so the unlock
        // has something to re-enable.
        PersonaDeviceState.listOf(PersonaDeviceState.disabledHomeLaunchers, 100).add(HOME);
        PersonaDeviceState.lockPasswords.put(100, "1234");
        PersonaDeviceState.lockQualities.put(100, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        // ADB starts on (1) so the right-PIN test can see the lock screen turn it off (0) and the
        // unlock turn it back on.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
    }

    /** Started as the container's home, with the launch request that waited for the unlock. */
    private ActivityController<LockActivity> start(Intent launch) {
        // The launch request rides in the "launchIntent" extra; passing null gives a lock screen
        // with no request waiting.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setClass(app, LockActivity.class).putExtra("launchIntent", launch);
        // setup() runs create, start, resume and makes the window visible, so the PIN pad is
        // inflated and clickable on return.
        return Robolectric.buildActivity(LockActivity.class, home).setup();
    }

    /**
     * Clicks one button per digit, then OK. For "1234" it clicks num1, num2, num3 and num4, and
     * for "" it clicks only OK.
     */
    private LockActivity pin(LockActivity a, String pin) {
        for (char c : pin.toCharArray()) {
            // The button id is looked up by resource name "num" plus the digit, so every character
            // must have a matching view id.
            a.findViewById(a.getResources().getIdentifier("num" + c, "id", a.getPackageName())).performClick();
        }
        a.findViewById(R.id.numOK).performClick();
        // Runs the work the OK click posted, so counts, dialogs and finish state are settled
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private int statusBarFlags() {
        ShadowStatusBarManager sb = Shadow.extract(app.getSystemService(Context.STATUS_BAR_SERVICE));
        return sb.getDisableFlags();
    }

    /**
     * Returns -1 when the setting was never written, which tells "unset" apart from 0 and 1.
     */
    private int adb() {
        return Settings.Secure.getInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, -1);
    }

    private int failed() {
        // Attempts are stored per container as a boxed Integer; a missing entry reads as 0.
        Integer n = PersonaDeviceState.failedAttempts.get(100);
        return n == null ? 0 : n;
    }

    /**
     * An unlock here means the given event was posted for container 100 and the activity is
     * finishing.
     */
    private void assertUnlocked(LockActivity a, int event) {
        assertTrue(PersonaDeviceState.calls.contains("postEvent 100 " + event));
        assertTrue(a.isFinishing());
    }

    @Test
    public void rightPinUnlocksAndRestoresTheDevice() {
        // Two earlier failures, so the test can check that a correct PIN resets the count to 0.
        PersonaDeviceState.failedAttempts.put(100, 2);
        // The request carries a PendingIntent for an "after.unlock" broadcast, which must fire
        // right after the unlock broadcast.
        Intent launch = new Intent("launchContentIntent").putExtra("pendingIntent",
                PendingIntent.getBroadcast(app, 0, new Intent("after.unlock"), PendingIntent.FLAG_IMMUTABLE));
        ActivityController<LockActivity> c = start(launch);
        // While locked, the status bar is kept from expanding and from showing recents, and ADB is
        // switched off.
        assertEquals(StatusBarManager.DISABLE_EXPAND | StatusBarManager.DISABLE_RECENT, statusBarFlags());
        assertEquals(0, adb());

        LockActivity a = pin(c.get(), "1234");
        // Finishing the lifecycle first makes the assertions below check what holds once the
        // activity is torn down.
        c.pause().stop().destroy();

        assertUnlocked(a, 3);
        assertEquals(0, failed());
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(ComponentName.unflattenFromString(HOME)));
        // After an unlock the lock screen's own component is disabled, so it no longer serves as
        // home.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, LockActivity.class)));
        // Broadcast order matters: index 0 is the unlock notice for user 100, and index 1 is the
        // request's broadcast.
        Intent unlocked = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.sec.knox.containeragent2.CONTAINER_UNLOCKED", unlocked.getAction());
        assertEquals(100, unlocked.getIntExtra(Intent.EXTRA_USER_HANDLE, -1));
        assertEquals("after.unlock", shadowOf(app).getBroadcastIntents().get(1).getAction());
        assertEquals(0, statusBarFlags());
        assertEquals(1, adb());
    }

    @Test
    public void wrongPinIsCountedAndEmptyPinIsNot() {
        // A wrong PIN counts once, swaps the heading to incorrect_pin and clears the entry field.
        LockActivity a = pin(start(null).get(), "9999");
        assertEquals(1, failed());
        assertEquals(a.getString(R.string.incorrect_pin), ((TextView) a.findViewById(R.id.pin_heading1)).getText().toString());
        assertEquals("", ((EditText) a.findViewById(R.id.pin_entry)).getText().toString());

        // OK with nothing typed is neither counted nor treated as an unlock.
        pin(a, "");
        assertEquals(1, failed());
        assertFalse(a.isFinishing());
    }

    @Test
    public void passwordUnlocksOnDoneAndWrongOneIsCounted() {
        PersonaDeviceState.lockPasswords.put(100, "abc1");
        // Alphanumeric quality switches to the password field, which submits on the IME DONE
        // action rather than an OK button.
        PersonaDeviceState.lockQualities.put(100, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
        LockActivity a = start(null).get();
        EditText entry = a.findViewById(R.id.pwd_entry);
        entry.setText("abc2");
        entry.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, failed());
        assertEquals(a.getString(R.string.incorrect_pwd), ((TextView) a.findViewById(R.id.pwd_heading1)).getText().toString());

        entry.setText("abc1");
        entry.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertUnlocked(a, 3);
    }

    @Test
    public void alreadyUnlockedContainerUnlocksAtOnce() {
        PersonaDeviceState.setState(100, PersonaState.ACTIVE);
        // An activity that finishes in onCreate is not started or resumed on the device.
        LockActivity a = Robolectric.buildActivity(LockActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)).create().get();
        assertEquals("[postEvent 100 3]", PersonaDeviceState.calls.toString());
        assertTrue(a.isFinishing());
        // No layout is inflated when the container is already active, so the PIN field lookup
        // returns null.
        assertNull(a.findViewById(R.id.pin_entry));
    }

    /**
     * Puts the container into a state with code 5 named PASSWORD_CHANGE_REQUEST, raises the
     * request flag and sets how long the change may be put off, then enters the PIN.
     */
    private LockActivity changeRequested(String pin, int timeout) {
        PersonaDeviceState.setState(100, new PersonaState(5, "PASSWORD_CHANGE_REQUEST"));
        PersonaDeviceState.pwdChangeRequested = 1;
        PersonaDeviceState.passwordChangeTimeout = timeout;
        return pin(start(null).get(), pin);
    }

    /**
     * Takes the next activity started for a result and checks that it is the named chooser in the
     * settings package.
     */
    private ShadowActivity.IntentForResult chooser(LockActivity a, String cls) {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.android.settings." + cls, r.intent.getComponent().getClassName());
        return r;
    }

    @Test
    public void requestedChangeOpensTheChooserAndItsSuccessUnlocks() {
        LockActivity a = changeRequested("1234", 0);
        ShadowActivity.IntentForResult r = chooser(a, "ChooseLockPassword");
        // The verified PIN is passed on as the old password, so the chooser gets it from the lock
        // screen.
        assertEquals("1234", r.intent.getStringExtra("lockscreen.password_old"));
        assertFalse(a.isFinishing());

        // RESULT_FIRST_USER counts as a completed change here: it unlocks with event 5 and clears
        // the request flag.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_FIRST_USER, null);
        assertUnlocked(a, 5);
        assertEquals(0, PersonaDeviceState.pwdChangeRequested);
    }

    @Test
    public void cancelledChangeIsPostponedOnlyWithATimeout() {
        // With a 60 timeout, cancelling the chooser still unlocks with event 5 but leaves the
        // request flag at 1.
        LockActivity a = changeRequested("1234", 60);
        shadowOf(a).receiveResult(chooser(a, "ChooseLockPassword").intent, Activity.RESULT_CANCELED, null);
        assertUnlocked(a, 5);
        assertEquals(1, PersonaDeviceState.pwdChangeRequested);

        // Cleared so that only the second run's calls are compared below.
        PersonaDeviceState.calls.clear();
        a = changeRequested("1234", 0);
        shadowOf(a).receiveResult(chooser(a, "ChooseLockPassword").intent, Activity.RESULT_CANCELED, null);
        // With a 0 timeout, cancelling does not unlock: the only call switches to user 0 and the
        // activity finishes.
        assertEquals("[switchPersona 0]", PersonaDeviceState.calls.toString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void resetOpensThePatternChooserAtOnce() {
        PersonaDeviceState.setState(100, new PersonaState(5, "PASSWORD_CHANGE_REQUEST"));
        PersonaDeviceState.lockPatterns.put(100, "1235");
        PersonaDeviceState.lockQualities.put(100, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
        // With a stored pattern and SOMETHING quality, the pattern chooser opens straight from
        // start, with no entry on the pad.
        LockActivity a = start(null).get();
        shadowOf(a).receiveResult(chooser(a, "ChooseLockPattern").intent, Activity.RESULT_FIRST_USER, null);
        assertUnlocked(a, 5);
    }

    @Test
    public void warningsBeforeTheLimitThenAdminLock() {
        // Six earlier failures, so this wrong PIN is the 7th. Its dialog shows 10 and 3, which
        // matches 10 − 7 attempts left.
        PersonaDeviceState.failedAttempts.put(100, 6);
        LockActivity a = pin(start(null).get(), "9999");
        assertEquals(a.getString(R.string.incorrect_dialog_2, 10, 3),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        pin(a, "9999");
        pin(a, "9999");
        // The 9th failure switches to the other warning text, formatted with 10 only.
        assertEquals(a.getString(R.string.incorrect_dialog_1, 10),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(a.isFinishing());

        // The 10th failure locks the container by admin, resets the count to 0 and finishes.
        pin(a, "9999");
        assertTrue(PersonaDeviceState.adminLocked.contains(100));
        assertEquals(0, failed());
        assertTrue(a.isFinishing());
    }

    @Test
    public void wipeLimitRemovesTheContainer() {
        // The wipe limit (3) is below the disable limit (5), so with 2 earlier failures the next
        // wrong PIN reaches the wipe limit first. Removal is then the only recorded call.
        PersonaDeviceState.maxFailedForWipe = 3;
        PersonaDeviceState.maxFailedForDisable = 5;
        PersonaDeviceState.failedAttempts.put(100, 2);
        LockActivity a = pin(start(null).get(), "9999");
        assertEquals("[removeContainer 100]", PersonaDeviceState.calls.toString());
        assertTrue(PersonaDeviceState.removedContainers.contains(100));
        assertTrue(a.isFinishing());
    }

    /**
     * Sets whether the container is user managed and gives it an account, checks that the second
     * heading offers forgot_password, then clicks it.
     */
    private LockActivity forgot(boolean userManaged) {
        PersonaDeviceState.configurationTypes.get(100).userManaged = userManaged;
        PersonaDeviceState.samsungAccounts.put(100, "me@example.com");
        LockActivity a = start(null).get();
        assertEquals(a.getString(R.string.forgot_password), a.heading2.getText().toString());
        a.findViewById(R.id.pin_heading2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private void confirm(ResetPasswordActivity confirm, String password) {
        ((EditText) confirm.findViewById(R.id.textFieldVerifyAcountPassword)).setText(password);
        confirm.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void forgottenPinIsOvercomeWithTheAccountPassword() {
        PersonaDeviceState.samsungAccountPasswords.put(100, "secret");
        LockActivity a = forgot(true);
        // Clicking the forgot-password heading first starts a service in the package named here.
        assertEquals("com.sec.knox.bridge", shadowOf(app).getNextStartedService().getPackage());
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The intent is resolved through the package manager, so the check holds whether it is
        // explicit or implicit.
        assertEquals(ResetPasswordActivity.class.getName(),
                app.getPackageManager().resolveActivity(r.intent, 0).activityInfo.name);
        ResetPasswordActivity c = Robolectric.buildActivity(ResetPasswordActivity.class, r.intent).setup().get();
        // A wrong account password shows the sa_password_error toast and leaves the reset screen
        // open.
        confirm(c, "wrong");
        assertEquals(c.getString(R.string.sa_password_error), ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFinishing());

        confirm(c, "secret");
        assertTrue(c.isFinishing());
        // The reset screen's result code is passed back to the lock screen, which then unlocks
        // with event 3.
        shadowOf(a).receiveResult(r.intent, shadowOf(c).getResultCode(), null);
        assertUnlocked(a, 3);
    }

    @Test
    public void forgotPasswordOutsideAUserManagedContainerShowsTheNotice() {
        // Outside a user-managed container, the reset_unlock_text dialog appears and nothing is
        // started.
        LockActivity a = forgot(false);
        assertEquals(a.getString(R.string.reset_unlock_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void accountRefusedOnABinderThreadShowsTheWarning() throws Exception {
        final LockActivity a = start(null).get();
        Thread binder = new Thread(new Runnable() {
            public void run() {
                try {
                    // The account callback is invoked off the main thread, and the warning appears
                    // only after the main looper runs, so the callback must reach the UI by
                    // posting to it.
                    a.mCallback.sAccountCallback(false);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        binder.start();
        binder.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.Warning_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static final Intent SETTINGS = new Intent().setClassName("com.sec.knox.containeragent2",
            "com.sec.knox.containeragent2.ui.settings.KnoxSettingsActivity2");

    @Test
    public void backLeavesForTheOwnerAndTheLaunchIntentWaitsForAnUnlock() {
        // The request carries a read-URI grant flag, which the later launch must drop.
        Intent launch = new Intent(SETTINGS).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        LockActivity a = start(launch).get();
        // Back leaves for user 0 and finishes without starting the waiting request.
        a.onBackPressed();
        assertEquals("[switchPersona 0]", PersonaDeviceState.calls.toString());
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());

        a = pin(start(launch).get(), "1234");
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(launch.getComponent(), started.getComponent());
        // After a right PIN the request starts with its component kept and the grant flag cleared.
        assertEquals(0, started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The container is locked again for a third run, whose request targets
        // ResetPasswordActivity. That request is not started, though the activity still finishes.
        PersonaDeviceState.setState(100, PersonaState.LOCKED);
        a = pin(start(new Intent().setClass(app, ResetPasswordActivity.class)).get(), "1234");
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void userSwitchLeavesForTheOwner() {
        LockActivity a = start(SETTINGS).get();
        // A user-switch broadcast has the same effect as back: switch to user 0, finish, start
        // nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_SWITCHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[switchPersona 0]", PersonaDeviceState.calls.toString());
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
