/*
 * Tests several bridges: contact picking, the rewarded-ad listener, sharing and store links, the
 * clipboard and percent escaping, saving and posting screenshots, the backup agent and the push
 * message service. start launches through NativeCalls and clears its records, so each test reads
 * only what it caused. Two fake content providers, Contacts and Media, are registered under the
 * real authorities so the bridges query and write them as they would on a device. Most checks
 * read, in order, the intents the activity started, through its shadow.
 */
package com.zensavio.nadeshiko.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupDataOutput;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nativecalls.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NadeshikoBridgesTest {
    private Activity activity;

    @Before
    public void start() {
        activity = NativeCalls.launch();
        NativeCalls.clear();
    }

    /** The device's contacts: contact 1 with an address, contact 2 without. */
    public static class Contacts extends ContentProvider {
        /**
         * A path of /contacts/<id> answers one row with that id and a name. Any other query is
         * taken as the email lookup, with the contact id in the first selection argument. Contact
         * 1 has two addresses and any other id has none.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.getPath().startsWith("/contacts/")) {
                MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                contact.addRow(new Object[] {uri.getLastPathSegment(), uri.getLastPathSegment().equals("1") ? "茜 詠" : "セカイ"});
                return contact;
            }
            MatrixCursor mails = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.DATA});
            if (args[0].equals("1")) {
                mails.addRow(new Object[] {"akane@example.jp"});
                mails.addRow(new Object[] {"akane.second@example.jp"});
            }
            return mails;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The bridge starts AddressViewActivity, which is built from that same intent and must ask for
     * a pick from the contacts list. The result is fed back with the given code, plus a contact
     * URI when contactId is not null, and the picker must finish whatever the result.
     */
    private AddressViewActivity pick(int resultCode, String contactId) {
        MailInterface.showAdressList();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddressViewActivity.class.getName(), started.getComponent().getClassName());
        AddressViewActivity picker = Robolectric.buildActivity(AddressViewActivity.class, started).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, request.intent.getData());
        // A null contactId sends no data intent, as a cancelled pick does.
        Intent result = contactId == null ? null
                : new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId));
        shadowOf(picker).receiveResult(request.intent, resultCode, result);
        assertTrue(picker.isFinishing());
        return picker;
    }

    @Test
    public void contactPicker() {
        // The fake provider sits under the contacts authority, so the picker's lookups reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        pick(Activity.RESULT_OK, "1");
        pick(Activity.RESULT_CANCELED, null);
        pick(Activity.RESULT_OK, "2");
        // Contact 1 reports only its first address, the cancelled pick reports nothing, and
        // contact 2 reports its name with an empty address.
        assertEquals("[updateAdressList[茜 詠, akane@example.jp], updateAdressList[セカイ, ]]", NativeCalls.all().toString());
    }

    @Test
    public void rewardedAd() {
        // Before createRewardedAd there is no ad to show, so showAd returns false.
        assertFalse(AppLovinInterface.showAd());
        AppLovinInterface.createRewardedAd();
        Object ad = ReflectionHelpers.getStaticField(AppLovinInterface.class, "s_rewardedAd");
        // A second create keeps the existing ad and records no second load.
        AppLovinInterface.createRewardedAd();
        assertSame(ad, ReflectionHelpers.getStaticField(AppLovinInterface.class, "s_rewardedAd"));
        assertEquals("[loadAd[]]", NativeCalls.all().toString());
        assertFalse(AppLovinInterface.showAd());

        AppLovinInterface.showMediationDebugger();
        // The mediation debugger opens as its own activity.
        assertEquals("com.applovin.mediation.MaxDebuggerActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // s_instance is the listener object, and its callbacks are invoked here directly with null
        // arguments.
        AppLovinInterface listener = ReflectionHelpers.getStaticField(AppLovinInterface.class, "s_instance");
        NativeCalls.clear();
        listener.onUserRewarded(null, null);
        listener.onAdHidden(null);
        listener.onAdDisplayFailed(null, null);
        // Three callbacks give four records in this order, and the last one, a reload, follows the
        // failed display.
        assertEquals("[userRewardCallback[], loadAd[], hideCallback[], loadAd[]]", NativeCalls.all().toString());
        NativeCalls.clear();
        listener.onAdLoadFailed("YOUR_AD_UNIT_ID", null);
        // A failed load retries after 3000 ms: nothing is recorded at 2999 ms, and one loadAd
        // appears after the last millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals("[]", NativeCalls.all().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("[loadAd[]]", NativeCalls.all().toString());
    }

    @Test
    public void sharing() throws Exception {
        // Without the messaging app's package installed, postMsg opens that app's store page
        // instead.
        LineInterface.postMsg("新イベント a&b");
        assertEquals("https://play.google.com/store/apps/details?id=jp.naver.line.android",
                shadowOf(activity).getNextStartedActivity().getDataString());
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        shadowOf(activity.getPackageManager()).installPackage(line);
        LineInterface.postMsg("新イベント a&b");
        assertEquals("line://msg/text/%E6%96%B0%E3%82%A4%E3%83%99%E3%83%B3%E3%83%88%20a%26b",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Each of these opens the given or built URL through an intent started from the activity.
        LobiInterface.showOfficialChat("https://web.lobi.co/game/akaseka");
        assertEquals("https://web.lobi.co/game/akaseka", shadowOf(activity).getNextStartedActivity().getDataString());
        ReviewInterface.openReviewPage();
        assertEquals("market://details?id=com.zensavio.akaseka.android", shadowOf(activity).getNextStartedActivity().getDataString());
        ReviewInterface.openWebView("https://akaseka.example.jp/faq");
        assertEquals("https://akaseka.example.jp/faq", shadowOf(activity).getNextStartedActivity().getDataString());

        ReviewInterface.copyToClipBorad("招待コード: AKA-123");
        // The clip is set on the main thread, so the looper runs before the clipboard is read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("招待コード: AKA-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The slash is left as is, while the space, % and the double quote become %20, %25 and
        // %22.
        assertEquals("%E3%81%82%20a/b%25%22", ReviewInterface.stringByAddingPercentEscapesUsingEncoding("あ a/b%\"", "UTF-8"));
    }

    /** The device's media store: keeps what is inserted and updated, and the written file. */
    public static class Media extends ContentProvider {
        /**
         * Each insert and update adds a copy of its values in call order, so both the pending and
         * the finished state can be checked.
         */
        final List<ContentValues> changes = new ArrayList<>();
        /**
         * The file openFile last created, in the cache directory, named from the URI's last
         * segment plus .jpg.
         */
        File file;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            changes.add(new ContentValues(values));
            // Every insert answers row 7, which becomes the last segment of the saved URI.
            return Uri.withAppendedPath(uri, "7");
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            changes.add(new ContentValues(values));
            return 1;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            file = new File(getContext().getCacheDir(), uri.getLastPathSegment() + ".jpg");
            // The caller's mode string is parsed, so the bridge can open the file for writing.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    @Test
    public void screenshotIsSavedAndTweeted() throws Exception {
        // setupContentProvider returns the registered instance, so its changes and file can be
        // read after the save.
        Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        File shot = new File(activity.getFilesDir(), "capture/shot.2.jpg");
        assertTrue(shot.getParentFile().mkdirs());
        // The capture file holds 50000 zero bytes, so the size of the copy can be checked.
        Files.write(shot.toPath(), new byte[50000]);

        assertTrue(SaveScreenCaptureInterface.checkPermission());
        // Both permission checks report true, and requestStoragePermission is expected to request
        // nothing.
        assertTrue(SaveScreenCaptureInterface.isShowRequestPermissionRationale());
        SaveScreenCaptureInterface.requestStoragePermission();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The save inserts a pending row named without .jpg, where shot.2 keeps its inner dot. It
        // then writes the bytes and updates the row to not pending, which makes two changes.
        SaveScreenCaptureInterface.saveToScreenCapture(shot.getPath());
        assertEquals(2, media.changes.size());
        assertEquals("shot.2", media.changes.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/jpeg", media.changes.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(1, (int) media.changes.get(0).getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertEquals(0, (int) media.changes.get(1).getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertEquals(50000, media.file.length());
        Uri saved = SaveScreenCaptureInterface.lastSaveURI;
        // The URI is the insert's row 7 on the primary external volume.
        assertEquals("content://media/external_primary/images/media/7", saved.toString());

        SaveScreenCaptureInterface.tweet("#茜さす", shot.getPath());
        // With no launcher activity for the posting app, tweet opens its store page over http.
        assertEquals("http://play.google.com/store/apps/details?id=com.twitter.android",
                shadowOf(activity).getNextStartedActivity().getDataString());
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.StartActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(twitter);
        // After a launcher activity is registered for that package, the post is sent straight to
        // it with the text and the saved content URI.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(twitter, launcher);
        SaveScreenCaptureInterface.tweet("#茜さす", shot.getPath());
        Intent tweet = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals("#茜さす", tweet.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(saved, tweet.getParcelableExtra(Intent.EXTRA_STREAM));

        // Below Android 10 the picture goes as a file URI.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is restored in finally, so later tests see the real level even if tweet throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            SaveScreenCaptureInterface.tweet("#茜さす", shot.getPath());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "shot.2.jpg");
        // The file URI points at the same file name in the public Pictures directory.
        assertEquals(Uri.fromFile(picture), shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backupAgentBacksUpTheUserFile() throws Exception {
        FileBackupAgent agent = Robolectric.buildBackupAgent(FileBackupAgent.class).create().get();
        agent.onCreate();
        // The dispatcher's helper map is read by reflection, and the helper under files is
        // expected to back up one file from the app's files directory.
        Map<String, ?> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        Object helper = helpers.get("files");
        assertEquals("[PRODUCTION001.bin]", Arrays.toString((String[]) ReflectionHelpers.getField(helper, "mFiles")));
        assertEquals(activity.getFilesDir(), ReflectionHelpers.getField(helper, "mFilesDir"));

        // The backup data streams are native on a device; here they run through and write nothing.
        File out = File.createTempFile("backup", ".data");
        File state = File.createTempFile("backup", ".state");
        // onBackup gets no old state, and the first log line under the agent's tag is checked.
        agent.onBackup(null, new BackupDataOutput(ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE).getFileDescriptor()),
                ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE));
        assertEquals("Backup files...", ShadowLog.getLogsForTag("FileBakupAgent").get(0).msg);
    }

    @Test
    public void pushServiceLogsMessagesAndTokens() {
        // The manifest must route the messaging event intent to FirebaseMessagingReceiver within
        // the app's own package.
        List<android.content.pm.ResolveInfo> services = activity.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName()), 0);
        assertEquals(FirebaseMessagingReceiver.class.getName(), services.get(0).serviceInfo.name);

        FirebaseMessagingReceiver receiver = Robolectric.buildService(FirebaseMessagingReceiver.class).get();
        // An empty message and a new token each log one line, in call order.
        receiver.onMessageReceived(new RemoteMessage(new Bundle()));
        receiver.onNewToken("fcm-token-1");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseMessagingReceiver");
        assertEquals("onMessageReceived", logs.get(0).msg);
        assertEquals("Refreshed token: fcm-token-1", logs.get(1).msg);
    }
}
