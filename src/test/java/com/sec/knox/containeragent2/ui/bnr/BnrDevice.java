package com.sec.knox.containeragent2.ui.bnr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PersonaInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PersonaDeviceState;
import android.os.UserManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The device around the backup and restore jobs: a container and its storage, the owner's
 * storage, the contacts and calendar apps (providers and broadcasts), and the system starting the
 * wizard's service.
 */
final class BnrDevice {
    static final List<String> cards = new ArrayList<>();
    static int events;
    /** While set, the contacts app holds a query until it is counted down. */
    static CountDownLatch contactsGate;

    private BnrDevice() {
    }

    /** The process runs as user-managed container {@code id}; its storage and the owner's are empty. */
    static PersonaInfo container(int id, String name) {
        // The app fixes its storage paths once per process; the storage stays there.
        File ext = new File(BackupAndRestoreConstant.BackupSourcePath);
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(ext.getPath()));
        delete(ext);
        delete(new File(ext.getParentFile(), "sdcard-user0"));
        ext.mkdirs();
        ShadowProcess.setUid(id * 100000 + 10000);
        PersonaInfo info = PersonaDeviceState.addContainer(id, name);
        info.isUserManaged = true;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).addUser(id, name, 0);
        // No backup or restore has run in this process yet.
        BNRWizardService.resetBNRState();
        cards.clear();
        events = 0;
        contactsGate = null;
        return info;
    }

    static File write(String path, String text) throws IOException {
        File f = new File(BackupAndRestoreConstant.BackupSourcePath + path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** A file of the owner's /mnt/sdcard. */
    static File owner(String path) {
        return new File(PersonaDeviceState.storageDir(0), path);
    }

    static void delete(File f) {
        File[] list = f.listFiles();
        if (list != null) {
            for (File c : list) {
                delete(c);
            }
        }
        f.delete();
    }

    /** The contacts app holds these vCards. */
    static void contacts(String... vcards) {
        for (String c : vcards) {
            cards.add(c);
        }
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
    }

    /**
     * The calendar app holds {@code n} events of calendar 1. Asked for a backup it exports them to
     * knoxbackupfile/event.vcs and answers; asked to insert files it adds one event per file.
     */
    static void calendarApp(int n) throws Exception {
        events = n;
        Robolectric.buildContentProvider(Calendar.class).create("com.android.calendar");
        BroadcastReceiver calendarApp = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("BACKUP_CALENDAR_DATA")) {
                    try {
                        write("knoxbackupfile/event.vcs", "BEGIN:VCALENDAR\nEND:VCALENDAR\n");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    context.sendBroadcast(new Intent(
                            "com.samsung.android.calendar.ACTION_RESPONSE_FOR_BACKUP_CALENDAR_ITEMS")
                            .putExtra("result_code", 0));
                } else {
                    events += intent.getStringArrayListExtra("uri").size();
                }
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(calendarApp, new IntentFilter(
                "com.samsung.android.calendar.ACTION_BACKUP_CALENDAR_DATA"), Context.RECEIVER_EXPORTED);
        app.registerReceiver(calendarApp, new IntentFilter(
                "com.samsung.android.calendar.ACTION_INSERT_FILE_SCHEME_TO_DB", "text/x-vCalendar"),
                Context.RECEIVER_EXPORTED);
    }

    /** The activity that {@code a} starts next, once its background work has run. */
    static Intent nextActivity(Activity a) throws InterruptedException {
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The system starts the service that the app asked for last. */
    static void startService() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(BNRWizardService.class, service).create().startCommand(0, 1);
    }

    /** Starts the wizard as the intent asks, then its service; runs until the job ends in {@code state}. */
    static BNRWizardActivity runWizard(Intent wizard, int state) throws InterruptedException {
        BNRWizardActivity w = Robolectric.buildActivity(BNRWizardActivity.class, wizard).setup().get();
        // The device's task list: the wizard in front.
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = w.getComponentName();
        shadowOf((ActivityManager) w.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(front));
        startService();
        until(() -> BNRWizardService.getBNRState() == state && !BNRWizardService.isServiceRunning());
        return w;
    }

    interface Condition {
        boolean holds();
    }

    /** Lets the main looper run until the condition holds (at most about 30 s). */
    static void until(Condition c) throws InterruptedException {
        for (int i = 0; i < 3000 && !c.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.holds());
    }

    /** The contacts provider: contact k<i> is cards[i], read back as as_vcard/k<i> (a null one fails). */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            try {
                if (contactsGate != null) {
                    contactsGate.await();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The contacts of the phone account, linked to it by its numeric id.
            SQLiteDatabase db = SQLiteDatabase.create(null);
            db.execSQL("create table accounts (_id integer, account_name text)");
            db.execSQL("insert into accounts values (7, 'vnd.sec.contact.phone')");
            db.execSQL("create table contacts (lookup text, link_accounts integer)");
            for (int i = 0; i < cards.size(); i++) {
                db.execSQL("insert into contacts values (?, 7)", new Object[] {"k" + i});
            }
            return db.query("contacts", projection, selection, args, null, null, order);
        }

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            String card = cards.get(Integer.parseInt(uri.getLastPathSegment().substring(1)));
            if (card == null) {
                throw new FileNotFoundException(uri.toString());
            }
            try {
                File f = File.createTempFile("vcard", ".vcf");
                byte[] b = card.getBytes(StandardCharsets.UTF_8);
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write(b);
                }
                return new AssetFileDescriptor(ParcelFileDescriptor.open(f,
                        ParcelFileDescriptor.MODE_READ_ONLY), 0, b.length);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The calendar provider: {@code events} rows of calendar 1, no tasks. */
    public static class Calendar extends Contacts {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id"});
            for (int i = 0; uri.getPath().startsWith("/events") && i < events; i++) {
                c.addRow(new Object[] {i});
            }
            return c;
        }
    }
}
