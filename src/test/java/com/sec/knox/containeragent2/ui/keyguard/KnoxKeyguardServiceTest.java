/*
 * Robolectric tests that drive KnoxKeyguardService, the lock screen shown as a window, for
 * container user 100 against the faked PersonaDeviceState. Each test stores a quality and
 * credential with lock(), starts the service with a boolean command extra, and then acts on the
 * window in the shadow window manager. It taps, types, draws, sends fingerprint events or
 * broadcasts. deliver() and pump() stand in for the system: each start runs onStartCommand with a
 * fresh id, and a service that stopped itself is destroyed and forgotten. Any start of this
 * service the app asked for meanwhile is delivered in turn between looper idles. The assert
 * helpers check the window, the keyguard-shown flag, the service and the recorded persona calls
 * together.
 */
package com.sec.knox.containeragent2.ui.keyguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ISAccountCallback;
import android.content.Intent;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaState;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.PersonaDeviceState;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.widget.LockPatternView;

import com.samsung.android.fingerprint.FingerprintEvent;
import com.sec.knox.bridge.IBridgeService;
import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.host.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/**
 * The lock screen as a service window, run as the device runs it: the persona service starts
 * KnoxKeyguardService with boolean extras, the window goes through WindowManager, the outside
 * world talks to it through KnoxKeyguardReceiver's broadcasts, and every service start the app
 * makes itself (finishService, forwarded broadcasts) is delivered back to the service here.
 */
@RunWith(RobolectricTestRunner.class)
public class KnoxKeyguardServiceTest {
    static final int USER = 100;
    static final int PIN = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
    static final int PASSWORD = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
    static final int PATTERN = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
    /**
     * The quality stored by the fingerprint-lock tests; lock() files its credential as a password,
     * since only PATTERN goes to lockPatterns.
     */
    static final int FINGER = 397312;
    /**
     * The call string PersonaDeviceState records when the service unlocks the container;
     * assertUnlocked and assertLeft test for it.
     */
    static final String UNLOCK = "fireEvent 100 USER_UNLOCK";
    /**
     * Broadcast actions the tests send as results of the lock-change and account-reset screens:
     * this one carries an int resetResult, the next a boolean isresetsuccess.
     */
    static final String PASSWORD_RESET = "com.sec.knox.containeragent2.PASSWORD_RESET";
    static final String B2C_PASSWORD_RESET = "com.sec.knox.containeragent2.B2C_PASSWORD_RESET";

    Application app;
    /**
     * Null whenever no service instance is alive: deliver() clears it after a self-stop, and
     * assertGone relies on that.
     */
    ServiceController<KnoxKeyguardService> svc;
    /**
     * Counts starts over the whole test, so each onStartCommand gets a new, increasing id, even
     * across service instances.
     */
    int startId;

    @Before
    public void setUp() {
        ShadowProcess.setUid(USER * 100000 + 10000);
        PersonaDeviceState.addContainer(USER, "Work");
        // The state is put into the map directly; assertUnlocked later expects it to have become
        // ACTIVE.
        PersonaDeviceState.states.put(USER, PersonaState.LOCKED);
        app = RuntimeEnvironment.getApplication();
    }

    void lock(int quality, String credential) {
        PersonaDeviceState.lockQualities.put(USER, quality);
        (quality == PATTERN ? PersonaDeviceState.lockPatterns : PersonaDeviceState.lockPasswords).put(USER, credential);
    }

    Intent command(String extra) {
        // The service reads its command from a boolean extra named by the string, such as
        // resetKeyguard or dismissKeyguard.
        return new Intent().setClassName(app, KnoxKeyguardService.class.getName()).putExtra(extra, true);
    }

    void start(Intent i) {
        deliver(i);
        pump();
    }

    /** One start of the service; a service that stopped itself is destroyed, as the device does. */
    void deliver(Intent i) {
        if (svc == null) {
            // A new controller is built and created only when none is alive, so later starts reach
            // the same instance.
            svc = Robolectric.buildService(KnoxKeyguardService.class, i).create();
        }
        svc.withIntent(i).startCommand(0, ++startId);
        // A service that called stopSelf is destroyed and svc cleared, so the next start creates a
        // fresh instance.
        if (shadowOf(svc.get()).isStoppedBySelf()) {
            svc.destroy();
            svc = null;
        }
    }

    /** Runs the main looper and hands the service the starts the app asked for. */
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until no started-service intent is left, since delivering one start can queue
        // more.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Only starts aimed at KnoxKeyguardService are delivered; any other start is taken off
            // the queue and dropped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(KnoxKeyguardService.class.getName())) {
                deliver(i);
            }
            // Idling after each delivery lets posted work run before the next queued start is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void broadcast(Intent i) {
        app.sendBroadcast(i);
        pump();
    }

    List<View> windows() {
        // Views added through WindowManager are the lock windows; find, back and draw act on the
        // first one.
        return Shadow.<ShadowWindowManagerImpl>extract(app.getSystemService(Context.WINDOW_SERVICE)).getViews();
    }

    @SuppressWarnings("unchecked")
    <T extends View> T find(int id) {
        // Unchecked cast: the type the caller assigns to decides T, so a mismatched id fails with
        // ClassCastException at the call site.
        return (T) windows().get(0).findViewById(id);
    }

    String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    void tap(int id) {
        find(id).performClick();
        pump();
    }

    void back() {
        // BACK is sent to the window root, where the service's window receives key input.
        windows().get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pump();
    }

    void typePin(String pin) {
        for (char c : pin.toCharArray()) {
            // Digit keys are looked up by resource name, num plus the digit, and each tap pumps
            // before the next.
            tap(app.getResources().getIdentifier("num" + c, "id", app.getPackageName()));
        }
        tap(R.id.numOK);
    }

    /** Enter on a hardware keypad while the key has focus. */
    void enter(int id) {
        View v = find(id);
        v.requestFocus();
        // Both DOWN and UP are sent; enterOnAFocusedKeyActsOnce checks that the pair enters one
        // digit, not two.
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        pump();
    }

    void typeDone(int id, String text) {
        EditText e = find(id);
        e.setText(text);
        // IME_ACTION_DONE stands in for the soft keyboard's done key, which submits the entry.
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        pump();
    }

    /** Draws cells '1'..'9' (row by row) on the pattern grid with touches. */
    void draw(String cells) {
        View root = windows().get(0);
        // The window has no size in the shadow window manager, so it is measured and laid out at
        // 1080x1920 before cell positions are taken from the grid's size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        LockPatternView v = find(R.id.lockPatternView);
        float w = v.getWidth() / 3f, h = v.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int k = 0; k < cells.length(); k++) {
            int c = cells.charAt(k) - '1';
            // Centre of cell c: for '9', c=8 gives column 2 and row 2, so x=2.5w and y=2.5h.
            float x = (c % 3 + 0.5f) * w, y = (c / 3 + 0.5f) * h;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + k, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            // UP comes at the last cell's position right after its MOVE, ending the stroke there.
            if (k == cells.length() - 1) {
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + k, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        pump();
    }

    void finger(int status, int result) throws Exception {
        // Only a result event (type 13) is sent, with no capture start: (0, 0) is a match, and the
        // timeout test sends (4, -1).
        PersonaDeviceState.fingerprintClient().onFingerprintEvent(new FingerprintEvent(13, status, result));
        pump();
    }

    String dialogMessage() {
        // Reads the message of the latest alert dialog, such as a wipe warning or the password
        // hint.
        return Shadow.<ShadowAlertDialog>extract(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    void assertShown() {
        assertEquals(1, windows().size());
        assertTrue(PersonaDeviceState.keyguardShown.get(USER));
        assertNotNull(svc);
    }

    /** Window removed, keyguard-shown flag cleared, service stopped. */
    void assertGone() {
        assertTrue(windows().isEmpty());
        assertFalse(PersonaDeviceState.keyguardShown.get(USER));
        // A null svc means deliver() saw the service stop itself and destroyed it.
        assertNull(svc);
    }

    void assertUnlocked() {
        assertTrue(PersonaDeviceState.calls.contains(UNLOCK));
        // Unlocking also moves the faked container state from LOCKED to ACTIVE.
        assertEquals(PersonaState.ACTIVE, PersonaDeviceState.state(USER));
        assertGone();
    }

    void assertLeft() {
        assertFalse(PersonaDeviceState.calls.contains(UNLOCK));
        // Every way of leaving without unlocking records onKeyguardBackPressed for the user: the
        // back key, the home broadcast, a reached limit, a cancelled change or a fingerprint
        // timeout.
        assertTrue(PersonaDeviceState.calls.contains("onKeyguardBackPressed 100"));
        assertGone();
    }

    String started() {
        // Takes the next started activity off the queue and returns its class name; this throws
        // NullPointerException if no activity was started.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    // Each view is closed again with dismissKeyguard.
    @Test
    public void resetKeyguardShowsTheViewOfTheStoredQuality() {
        // Each pair maps a stored quality to the view that must appear for it; one credential
        // string serves all cases, since nothing is entered.
        int[][] cases = {{PIN, R.id.pin_entry}, {PASSWORD, R.id.pwd_entry}, {PATTERN, R.id.lockPatternView},
                {FINGER, R.id.kg_spass_animation}};
        for (int[] c : cases) {
            lock(c[0], "1259");
            start(command("resetKeyguard"));
            assertShown();
            assertNotNull(find(c[1]));
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) windows().get(0).getLayoutParams();
            assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, lp.type);
            // The window is a system alert, and its INPUT_FEATURE_SPY bit must be clear.
            assertEquals(0, lp.inputFeatures & WindowManager.LayoutParams.INPUT_FEATURE_SPY);
            // dismissKeyguard removes the window and stops the service, so the next case starts
            // from scratch.
            start(command("dismissKeyguard"));
            assertGone();
        }
    }

    @Test
    public void pinUnlocksAndSendsThePendingIntent() {
        lock(PIN, "1234");
        // An immutable activity PendingIntent passed in the start extras; after the unlock it is
        // sent, which starts the x.OPEN activity.
        PendingIntent pi = PendingIntent.getActivity(app, 0, new Intent("x.OPEN"), PendingIntent.FLAG_IMMUTABLE);
        start(command("resetKeyguard").putExtra("pendingIntent", pi));
        // OK on an empty entry is not a failure, so no failedAttempts entry exists afterwards.
        tap(R.id.numOK);
        assertNull(PersonaDeviceState.failedAttempts.get(USER));
        typePin("1111");
        assertEquals(app.getString(R.string.incorrect_pin), text(R.id.pin_heading1));
        // A wrong PIN clears the entry and raises the counter from no entry to 1.
        assertEquals("", text(R.id.pin_entry));
        assertEquals(1, (int) PersonaDeviceState.failedAttempts.get(USER));
        typePin("1234");
        assertUnlocked();
        // A successful unlock writes 0 to the counter rather than removing the entry.
        assertEquals(0, (int) PersonaDeviceState.failedAttempts.get(USER));
        assertEquals("x.OPEN", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void enterOnAFocusedKeyActsOnce() {
        lock(PIN, "1234");
        start(command("resetKeyguard"));
        for (int id : new int[] {R.id.num1, R.id.num2, R.id.num3}) {
            // Each focused key pressed with ENTER adds one digit, so three keys give "123".
            enter(id);
        }
        assertEquals("123", text(R.id.pin_entry));
        enter(R.id.btn_pin_delete);
        assertEquals("12", text(R.id.pin_entry));
        enter(R.id.num3);
        enter(R.id.num4);
        enter(R.id.numOK);
        assertUnlocked();
    }

    @Test
    public void emptiedPinIsNotChecked() {
        lock(PIN, "1234");
        start(command("resetKeyguard"));
        tap(R.id.num5);
        // The entry is deleted back to empty and OK is pressed; the second round empties it with a
        // long press on delete instead.
        tap(R.id.btn_pin_delete);
        tap(R.id.numOK);
        tap(R.id.num5);
        find(R.id.btn_pin_delete).performLongClick();
        tap(R.id.numOK);
        assertNull(PersonaDeviceState.failedAttempts.get(USER));
        // Neither OK press counted a failure or showed the incorrect-PIN heading.
        assertNotEquals(app.getString(R.string.incorrect_pin), text(R.id.pin_heading1));
    }

    @Test
    public void passwordUnlocks() {
        lock(PASSWORD, "abc1");
        start(command("resetKeyguard"));
        // Done on an empty password is not counted; the counter ends at 1 after the single wrong
        // password that follows.
        typeDone(R.id.pwd_entry, "");
        typeDone(R.id.pwd_entry, "abc2");
        assertEquals(app.getString(R.string.incorrect_pwd), text(R.id.pwd_heading1));
        assertEquals("", text(R.id.pwd_entry));
        assertEquals(1, (int) PersonaDeviceState.failedAttempts.get(USER));
        typeDone(R.id.pwd_entry, "abc1");
        assertUnlocked();
    }

    @Test
    public void patternUnlocksAndShortPatternsAreNotCounted() {
        lock(PATTERN, "1259");
        start(command("resetKeyguard"));
        // Three cells are too short to check: the heading shows the incorrect text, yet no failure
        // is stored; four wrong cells count once.
        draw("123");
        assertEquals(app.getString(R.string.incorrect_pattern), text(R.id.pattern_heading1));
        assertNull(PersonaDeviceState.failedAttempts.get(USER));
        draw("1236");
        assertEquals(1, (int) PersonaDeviceState.failedAttempts.get(USER));
        draw("1259");
        assertUnlocked();
    }

    // Screen off and on arrive through the receiver.
    @Test
    public void fingerprintMatchUnlocksAndScreenOffStopsTheSensor() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // An accelerometer is added so the service has a sensor to listen to: one listener while
        // the lock is shown, none after screen off or unlock.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        lock(FINGER, "abc1");
        start(command("resetKeyguard"));
        assertEquals(1, sensors.getListeners().size());
        // The receiver forwards screen off to the service, which drops the fingerprint client and
        // the sensor listener; screen on brings the listener back.
        broadcast(new Intent("com.sec.knox.containeragent2.ui.keyguard.KnoxKeyguardReceiver.screenOff"));
        assertTrue(PersonaDeviceState.fingerprintClients.isEmpty());
        assertTrue(sensors.getListeners().isEmpty());
        broadcast(new Intent("com.sec.knox.containeragent2.ui.keyguard.KnoxKeyguardReceiver.screenOn"));
        assertEquals(1, sensors.getListeners().size());
        finger(0, 0);
        assertUnlocked();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void fingerAsSupplementTogglesToTheBackupMethodAndBack() throws Exception {
        lock(FINGER, "abc1");
        // With the finger lock as an activated supplement, the page offers a toggle to the backup
        // password.
        PersonaDeviceState.fingerAsSupplement.put(USER, true);
        PersonaDeviceState.fingerSupplementActivated = true;
        start(command("resetKeyguard"));
        // Toggling to the password page unregisters the fingerprint client; back returns to the
        // finger page and registers it again instead of leaving.
        tap(R.id.toggleButton);
        assertNotNull(find(R.id.pwd_entry));
        assertTrue(PersonaDeviceState.fingerprintClients.isEmpty());
        back();
        assertShown();
        assertEquals(1, PersonaDeviceState.fingerprintClients.size());
        finger(0, 0);
        assertUnlocked();
    }

    @Test
    public void fingerPlusNeedsTheStoredMethodAfterTheMatch() throws Exception {
        lock(PIN, "1234");
        Settings.System.putInt(app.getContentResolver(), "knox_finger_print_plus", 1);
        start(command("resetKeyguard"));
        // With finger plus on, the match alone does not unlock; the stored PIN must follow it.
        finger(0, 0);
        assertFalse(PersonaDeviceState.calls.contains(UNLOCK));
        typePin("1234");
        assertUnlocked();
    }

    @Test
    public void wipeLimitWarnsThenRemovesTheContainer() {
        lock(PIN, "1234");
        // With a wipe limit of 3, the first miss warns with a message formatted with 3 and 2 and
        // the second with 3. The third miss removes the container, resets the counter to 0 and
        // leaves.
        PersonaDeviceState.maxFailedForWipe = 3;
        start(command("resetKeyguard"));
        typePin("1111");
        assertEquals(app.getString(R.string.incorrect_dialog_wipe_2, 3, 2), dialogMessage());
        typePin("1111");
        assertEquals(app.getString(R.string.incorrect_dialog_wipe_1, 3), dialogMessage());
        typePin("1111");
        assertEquals(List.of(USER), PersonaDeviceState.removedContainers);
        assertEquals(0, (int) PersonaDeviceState.failedAttempts.get(USER));
        assertLeft();
    }

    @Test
    public void defaultLimitAdminLocksTheContainer() {
        lock(PIN, "1234");
        // Without a policy limit, nine stored failures plus one miss make ten, which admin-locks
        // the container instead of removing it.
        PersonaDeviceState.failedAttempts.put(USER, 9);
        start(command("resetKeyguard"));
        typePin("1111");
        assertTrue(PersonaDeviceState.adminLocked.contains(USER));
        assertTrue(PersonaDeviceState.removedContainers.isEmpty());
        assertLeft();
    }

    @Test
    public void theSmallerOfDisableAndWipeLimitsWins() {
        lock(PIN, "1234");
        PersonaDeviceState.maxFailedForWipe = 8;
        // The disable limit of 2 is below the wipe limit of 8. So the first miss warns with 2, and
        // the second admin-locks instead of wiping.
        PersonaDeviceState.maxFailedForDisable = 2;
        start(command("resetKeyguard"));
        typePin("1111");
        assertEquals(app.getString(R.string.incorrect_dialog_1, 2), dialogMessage());
        typePin("1111");
        assertTrue(PersonaDeviceState.adminLocked.contains(USER));
        assertLeft();
    }

    void changeRequested() {
        // The request is set both as a persona attribute and as the pwdChangeRequested flag; a
        // completed change clears both.
        PersonaDeviceState.attributesOf(USER).add(PersonaAttribute.PASSWORD_CHANGE_REQUEST);
        PersonaDeviceState.pwdChangeRequested = 1;
    }

    @Test
    public void requestedChangeGoesToSettingsAndItsResultUnlocks() {
        lock(PIN, "1234");
        changeRequested();
        start(command("resetKeyguard"));
        // The right PIN does not unlock yet. The service opens the platform ChooseLockPassword
        // screen with the old PIN as an extra, and its own window goes GONE.
        typePin("1234");
        assertFalse(PersonaDeviceState.calls.contains(UNLOCK));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.settings.ChooseLockPassword", chooser.getComponent().getClassName());
        assertEquals("1234", chooser.getStringExtra("lockscreen.password_old"));
        assertEquals(View.GONE, windows().get(0).getVisibility());
        // resetResult 1 reports a completed change, after which the service unlocks.
        broadcast(new Intent(PASSWORD_RESET).putExtra("resetResult", 1));
        assertUnlocked();
        assertEquals(0, PersonaDeviceState.pwdChangeRequested);
        assertFalse(PersonaDeviceState.attributesOf(USER).contains(PersonaAttribute.PASSWORD_CHANGE_REQUEST));
    }

    @Test
    public void cancelledChangeWithATimeoutIsPostponed() {
        lock(PATTERN, "1259");
        changeRequested();
        // With a nonzero change timeout, a cancelled change (resetResult 0) still unlocks and
        // leaves the request flag at 1; with no timeout, a cancel leaves instead.
        PersonaDeviceState.passwordChangeTimeout = 5;
        start(command("resetKeyguard"));
        draw("1259");
        // A pattern lock sends the change to ChooseLockPattern.
        assertEquals("com.android.settings.ChooseLockPattern", started());
        broadcast(new Intent(PASSWORD_RESET).putExtra("resetResult", 0));
        assertUnlocked();
        assertEquals(1, PersonaDeviceState.pwdChangeRequested);
    }

    @Test
    public void cancelledChangeWithoutTimeoutLeaves() {
        lock(PIN, "1234");
        changeRequested();
        start(command("resetKeyguard"));
        typePin("1234");
        broadcast(new Intent(PASSWORD_RESET).putExtra("resetResult", 0));
        assertLeft();
    }

    void userManagedWithAccount() {
        // A user-managed container with an account and an account password makes the PIN page
        // offer forgot_password in its second heading; tapping it opens the account check.
        PersonaDeviceState.containers.get(USER).isUserManaged = true;
        PersonaDeviceState.configurationTypes.get(USER).userManaged = true;
        PersonaDeviceState.samsungAccounts.put(USER, "me@example.com");
        PersonaDeviceState.samsungAccountPasswords.put(USER, "sapw");
        lock(PIN, "1234");
        start(command("resetKeyguard"));
        assertEquals(app.getString(R.string.forgot_password), text(R.id.pin_heading2));
        tap(R.id.pin_heading2);
    }

    @Test
    public void forgottenPasswordIsResetWithTheAccountPassword() {
        userManagedWithAccount();
        assertEquals("me@example.com", text(R.id.txt_account));
        ((EditText) find(R.id.textFieldVerifyAcountPassword)).setText("bad");
        find(R.id.btn_ok).performClick();
        // The check starts the bridge service; the start is taken off the queue here, and after
        // pump the wrong password ends in the sa_password_error toast.
        assertEquals(HostApplication.BRIDGE_PACKAGE, shadowOf(app).getNextStartedService().getPackage());
        pump();
        assertEquals(app.getString(R.string.sa_password_error), ShadowToast.getTextOfLatestToast());
        ((EditText) find(R.id.textFieldVerifyAcountPassword)).setText("sapw");
        tap(R.id.btn_ok);
        // The right account password opens ChooseLockGeneric, and a successful B2C_PASSWORD_RESET
        // result then unlocks.
        assertEquals("com.android.settings.ChooseLockGeneric", started());
        broadcast(new Intent(B2C_PASSWORD_RESET).putExtra("isresetsuccess", true));
        assertUnlocked();
    }

    @Test
    public void failedResetOrNoNetworkDoesNotUnlock() {
        userManagedWithAccount();
        // With no active network the check stops at a network_unavailable toast, the only toast
        // shown, and opens no settings screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) find(R.id.textFieldVerifyAcountPassword)).setText("sapw");
        tap(R.id.btn_ok);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // A failed reset result makes no unlock call and keeps the container LOCKED.
        broadcast(new Intent(B2C_PASSWORD_RESET).putExtra("isresetsuccess", false));
        assertFalse(PersonaDeviceState.calls.contains(UNLOCK));
        assertEquals(PersonaState.LOCKED, PersonaDeviceState.state(USER));
    }

    @Test
    public void accountCheckThatCannotRunClosesItsProgressDialog() {
        // A bridge whose password check throws DeadObjectException; it is bound for the bridge
        // intent below.
        IBridgeService.Stub dying = new IBridgeService.Stub() {
            public void checkSAccount(String account, ISAccountCallback callback) {
            }

            public void checkSAccountPassword(String password, ISAccountCallback callback) throws DeadObjectException {
                throw new DeadObjectException();
            }
        };
        userManagedWithAccount();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(HostApplication.BRIDGE_SERVICE_ACTION).setPackage(HostApplication.BRIDGE_PACKAGE),
                new ComponentName(HostApplication.BRIDGE_PACKAGE, "Bridge"), dying);
        ((EditText) find(R.id.textFieldVerifyAcountPassword)).setText("sapw");
        tap(R.id.btn_ok);
        assertEquals(app.getString(R.string.sa_password_error), ShadowToast.getTextOfLatestToast());
        // Both when the call fails and, below, when binding fails, the progress dialog must end up
        // dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The second round makes binding the bridge action fail.
        shadowOf(app).declareActionUnbindable(HostApplication.BRIDGE_SERVICE_ACTION);
        tap(R.id.btn_ok);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backupPinShowsThePasswordHint() {
        PersonaDeviceState.containers.get(USER).isUserManaged = true;
        PersonaDeviceState.backupPins.put(USER, "5678");
        PersonaDeviceState.passwordHints.put(USER, "my hint");
        // With 14 stored failures, the dialog after the wrong password offers a neutral button
        // that switches the page to backup PIN entry.
        PersonaDeviceState.failedAttempts.put(USER, 14);
        lock(PASSWORD, "abc1");
        start(command("resetKeyguard"));
        typeDone(R.id.pwd_entry, "zzz9");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        pump();
        assertEquals(app.getString(R.string.enter_backup_pin), text(R.id.pwd_heading1));
        typeDone(R.id.pwd_entry, "0000");
        assertEquals(app.getString(R.string.incorrect_backup_pin), text(R.id.pwd_heading1));
        // A wrong backup PIN only changes the heading; the right one shows the stored hint and
        // returns the page to password entry.
        typeDone(R.id.pwd_entry, "5678");
        assertEquals("my hint", dialogMessage());
        assertEquals(app.getString(R.string.enter_pwd), text(R.id.pwd_heading1));
    }

    @Test
    public void backLeaves() {
        lock(PIN, "1234");
        start(command("resetKeyguard"));
        back();
        assertLeft();
    }

    @Test
    public void homeKeyLeavesAndTheReceiverForwardsOnlyWhileShown() {
        lock(PIN, "1234");
        start(command("resetKeyguard"));
        // The home-button broadcast makes the shown service leave. Once it is gone nothing is
        // forwarded, so a later change result starts no service and unlocks nothing.
        broadcast(new Intent("com.sec.knox.containeragent2.ui.keyguard.KnoxKeyguardRecevier.KnoxKeyguardHomeButton"));
        assertLeft();
        broadcast(new Intent(PASSWORD_RESET).putExtra("resetResult", 1));
        assertNull(svc);
        assertFalse(PersonaDeviceState.calls.contains(UNLOCK));
    }

    @Test
    public void fingerTimeoutLeaves() throws Exception {
        lock(FINGER, "abc1");
        start(command("resetKeyguard"));
        // A result with status 4 and result -1, then one second of looper time for the delayed
        // handling, ends in leaving.
        finger(4, -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pump();
        assertLeft();
    }

    @Test
    public void kioskIgnoresLeavingAndOffersTheEmergencyDialer() {
        // In kiosk mode neither back nor the home broadcast closes the window, and on a
        // voice-capable phone the PIN page's emergency button starts the emergency dialer.
        PersonaDeviceState.containers.get(USER).isKioskModeEnabled = true;
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setVoiceCapable(true);
        lock(PIN, "1234");
        start(command("resetKeyguard"));
        back();
        broadcast(new Intent("com.sec.knox.containeragent2.ui.keyguard.KnoxKeyguardRecevier.KnoxKeyguardHomeButton"));
        assertShown();
        tap(R.id.emergencyCall_pin_pattern);
        assertEquals("com.android.phone.EmergencyDialer.DIAL", shadowOf(app).getNextStartedActivity().getAction());
    }
}
