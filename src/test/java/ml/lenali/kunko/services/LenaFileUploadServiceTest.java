package ml.lenali.kunko.services;

import static ml.lenali.kunko.Host.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quickblox.users.model.QBUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.Host;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.user.LenaliUserPreference;

/**
 * Uploads to storage, the call notification listener and its restart, through the running
 * LenaFileUploadService.
 */
@RunWith(RobolectricTestRunner.class)
public class LenaFileUploadServiceTest {

    private Application mApp;
    private String mMe;
    private LenaFileUploadService mService;
    private final List<Intent> mResults = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mResults.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Host.setUpCleanPhone(mApp);
        mMe = Host.signIn("+22370000041");
        LenaPerson me = new LenaPerson(mMe, "22370000041");
        me.setName("Oumar");
        me.setProfileCreatedAt(1700000000000L);
        LenaliUserPreference.getInstance().saveLenaPerson(me);
        LenaliUserPreference.getInstance().save("lena_language", "bambara");
        mService = Robolectric.buildService(LenaFileUploadService.class).create().get();
        LocalBroadcastManager.getInstance(mApp).registerReceiver(mReceiver, new IntentFilter("LoginProfileActivity"));
        LocalBroadcastManager.getInstance(mApp).registerReceiver(mReceiver, new IntentFilter("LenaSendFragment"));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(mApp).unregisterReceiver(mReceiver);
    }

    @Test
    public void profileClipIsStoredAndItsUrlSavedOnTheProfile() throws Exception {
        File clip = file("name.m4a", 3000);

        LenaFileUploadService.startNameAudioUpload(mApp, "LoginProfileActivity", clip.getPath(), null);
        deliver();

        Intent done = result("success");
        String url = done.getStringExtra(LenaFileUploadService.RESULT_DOWNLOAD_URL);
        waitFor(() -> url.equals(LenaliUserPreference.getInstance().get("lena_name_audio_url")));
        assertEquals(url, read("people/" + mMe + "/nameAudioUrl"));
        assertEquals(mMe + "/profile/audio/name/name.m4a", read("people/" + mMe + "/nameAudioStorageUri"));
        assertEquals(3000, new File(Uri.parse(url).getPath()).length());
        assertEquals(100.0, result("progress").getDoubleExtra(LenaFileUploadService.RESULT_PROGRESS, 0), 0);
        // the recording is removed once it is stored
        assertFalse(clip.exists());
    }

    @Test
    public void profilePictureIsStoredAndItsUrlSavedOnTheProfile() throws Exception {
        File thumbnail = file("thumbnail.jpg", 2000);

        LenaFileUploadService.startThumbnailUpload(mApp, "LoginProfileActivity", thumbnail.getPath(), null);
        deliver();

        String url = result("success").getStringExtra(LenaFileUploadService.RESULT_DOWNLOAD_URL);
        waitFor(() -> url.equals(LenaliUserPreference.getInstance().get("lena_thumbnail_url")));
        assertEquals(url, read("people/" + mMe + "/thumbnailUrl"));
        assertEquals(mMe + "/profile/image/thumbnail/thumbnail.jpg", read("people/" + mMe + "/thumbnailStorageUri"));
    }

    @Test
    public void postMediaUrlIsWrittenAtTheParentPath() throws Exception {
        File photo = file("photo.jpg", 5000);
        FirebaseUtil.getBaseRef().child("posts/p1/text").setValue("Au marché");

        LenaFileUploadService.startPostPhotoUpload(mApp, "LenaSendFragment", "posts/p1/photoUrl", photo.getPath(), null);
        deliver();

        Intent done = result("success");
        assertEquals("posts/p1/photoUrl", done.getStringExtra(LenaFileUploadService.PARAM_PARENT));
        String url = done.getStringExtra(LenaFileUploadService.RESULT_DOWNLOAD_URL);
        waitFor(() -> url.equals(read("posts/p1/photoUrl")));
        assertEquals("Au marché", read("posts/p1/text"));
        // post media go in a folder of their upload time
        assertTrue(url, url.matches(".*/" + mMe + "/post/image/photo/[0-9]+/photo\\.jpg"));
    }

    @Test
    public void missingFileIsReportedAndNothingWritten() throws Exception {
        LenaFileUploadService.startPostAudioUpload(mApp, "LenaSendFragment", "posts/p2/audioUrl",
                new File(mApp.getFilesDir(), "gone.m4a").getPath(), null);
        deliver();

        assertEquals("posts/p2/audioUrl", result("error").getStringExtra(LenaFileUploadService.PARAM_PARENT));
        assertTrue(mService.mUploadTasks.isEmpty());
        assertNull(read("posts/p2"));
    }

    @Test
    public void cancelStopsTheUploadStartedForTheSamePath() throws Exception {
        // a source the host feeds slowly, as a slow network would take it
        File slow = new File(mApp.getFilesDir(), "slow.m4a");
        assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
        try (RandomAccessFile feed = new RandomAccessFile(slow, "rw")) {
            LenaFileUploadService.startPostAudioUpload(mApp, "LenaSendFragment", "posts/p4/audioUrl", slow.getPath(), null);
            deliver();
            waitFor(() -> mService.mUploadTasks.size() == 1);
            // the app is swiped away while the clip is still going up
            mService.onTaskRemoved(null);
            assertEquals(1, restarts());
            idle();
            assertNotNull(Host.nextStartedService(mApp, LenaFileUploadService.class));

            LenaFileUploadService.cancelFileUpload(mApp, "LenaSendFragment", "posts/p4/audioUrl", slow.getPath(), null);
            deliver();
            waitFor(() -> mService.mUploadTasks.isEmpty());
            feed.write(new byte[100]);

            assertEquals("The operation was cancelled.", result("error").getStringExtra(LenaFileUploadService.RESULT_ERROR_MESSAGE));
        }
        // with no upload left, removing the task sends nothing
        mService.onTaskRemoved(null);
        assertEquals(1, restarts());
        assertNull(read("posts/p4"));
    }

    @Test
    public void callNotificationStartsTheCallServiceForACallUser() throws Exception {
        LenaliUserPreference pref = LenaliUserPreference.getInstance();
        pref.save("lena_face_signed_in", true);
        pref.save("lena_call_signed_in", true);
        QBUser qbUser = new QBUser("22370000041", null);
        qbUser.setId(41);
        pref.saveQbUser(qbUser);
        // the app's start asked the service to listen
        deliver();
        waitFor(() -> mService.mCallNotificationRef != null);

        FirebaseUtil.getCurrentUserCallNotifRef().child("42").setValue(call());
        waitFor(() -> read("users/" + mMe + "/call-notif") == null);
        assertEquals(CallService.class.getName(), nextService().getComponent().getClassName());

        pref.delete("lena_call_signed_in");
        FirebaseUtil.getCurrentUserCallNotifRef().child("42").setValue(call());
        waitFor(() -> read("users/" + mMe + "/call-notif") == null);
        assertNull(nextService());
    }

    @Test
    public void restartBroadcastStartsTheUploadService() {
        while (shadowOf(mApp).getNextStartedService() != null) {
            // the app's own start
        }

        mApp.sendBroadcast(new Intent("ml.lenali.kunko.services.RestartService").setPackage(mApp.getPackageName()));
        idle();

        assertEquals(LenaFileUploadService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }

    // ---- host's part

    /** What a caller's PushNotificationSender writes under the callee's call-notif. */
    private static LenaMessage call() {
        LenaMessage call = new LenaMessage("42", "42", LenaMessage.MessageType.CALL_NOTIFICATION.ordinal(), 1700000000000L);
        call.setUsername("22370000042");
        call.setContext("session-42");
        return call;
    }

    /** Hands the service the start commands the app sent, as the system does. */
    private void deliver() {
        Intent intent;
        while ((intent = Host.nextStartedService(mApp, LenaFileUploadService.class)) != null) {
            mService.onStartCommand(intent, 0, 1);
        }
    }

    /** Broadcasts sent to RestartService by its class, as current Android needs for a manifest receiver. */
    private long restarts() {
        return shadowOf(mApp).getBroadcastIntents().stream().filter(intent -> intent.getComponent() != null
                && RestartService.class.getName().equals(intent.getComponent().getClassName())).count();
    }

    private Intent nextService() {
        Intent intent = shadowOf(mApp).getNextStartedService();
        while (intent != null && intent.getComponent().getClassName().equals(LenaFileUploadService.class.getName())) {
            intent = shadowOf(mApp).getNextStartedService();
        }
        return intent;
    }

    private Intent result(String kind) {
        waitFor(() -> find(kind) != null);
        return find(kind);
    }

    private Intent find(String kind) {
        for (Intent intent : mResults) {
            if (kind.equals(intent.getStringExtra(LenaFileUploadService.RESULT))) {
                return intent;
            }
        }
        return null;
    }

    private File file(String name, int size) throws Exception {
        File file = new File(mApp.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private static void waitFor(BooleanSupplier condition) {
        Host.waitFor(condition, Duration.ofMillis(100), 25);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
