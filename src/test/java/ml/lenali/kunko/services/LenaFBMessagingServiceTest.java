package ml.lenali.kunko.services;

import static ml.lenali.kunko.Host.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.google.firebase.messaging.RemoteMessage;
import com.quickblox.users.model.QBUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.Host;
import ml.lenali.kunko.LenaChatActivity;
import ml.lenali.kunko.LenaPeopleDetailsActivity;
import ml.lenali.kunko.LenaliActivity;
import ml.lenali.kunko.LenaliCommentsActivity;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.R;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.user.LenaliUserPreference;

/**
 * Push messages as FCM hands them to LenaFBMessagingService, and what the user then sees.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LenaFBMessagingServiceTest {

    private static final String PEER = "9a8b7c6d5e4f3a2b1c0d9e8f7a6b5c4d";
    private static final String PEER2 = "1b2c3d4e5f6a7b8c9d0e1f2a3b4c5d6e";

    private Application mApp;
    private String mMe;
    private LenaFBMessagingService mService;
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Firebase Messaging keeps its topic store across FirebaseApps; a new phone starts without one
        Field store = Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredField("topicsStoreWeakReference");
        store.setAccessible(true);
        store.set(null, null);
        Host.setUpCleanPhone(mApp);
        mMe = Host.signIn("+22370000031");
        Host.signedUp(Host.person(mMe, "22370000031", "Fanta"));
        FirebaseUtil.getPeopleRef().child(PEER).setValue(Host.person(PEER, "22370000032", "Awa"));
        FirebaseUtil.getPeopleRef().child(PEER2).setValue(Host.person(PEER2, "22370000033", "Moussa"));
        mService = Robolectric.buildService(LenaFBMessagingService.class).create().get();
        mNotifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
        idle();
        while (shadowOf(mApp).getNextStartedService() != null) {
            // the app's own start
        }
    }

    @Test
    public void chatMessageNotifiesWithTheSendersLetterAndCountsUnread() {
        push("/topics/lenachat_uid_" + mMe, "type", "4", "uid", PEER, "id", "32", "username", "22370000032",
                "message", "Salut Fanta", "context", "m1", "recipient", mMe);

        int notifyId = (PEER + "4").hashCode();
        Notification notification = mNotifications.getNotification(notifyId);
        assertEquals(NotificationHelper.MESSAGE_CHANNEL, notification.getChannelId());
        assertNotNull(((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(NotificationHelper.MESSAGE_CHANNEL));
        assertEquals("Awa", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(mApp.getString(R.string.chat_notification) + ": Salut Fanta",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LenaChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(PEER, open.getStringExtra("user_key"));
        assertEquals("m1", open.getStringExtra("context_key"));
        // no picture: the letter of the name on the name's colour
        Bitmap picture = notification.getLargeIcon().getBitmap();
        assertEquals(ColorGenerator.MATERIAL.getColor("Awa"), picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 8));
        Map<?, ?> unread = (Map<?, ?>) read("users/" + mMe + "/chats/" + LenaliActivity.getChatId(PEER, mMe) + "/unreads/" + notifyId);
        assertEquals(1, unread.size());
    }

    @Test
    public void chatFromASenderWhoseStoredPictureIsGoneNotifiesWithTheLauncherIcon() throws Exception {
        // Kadia's phone uploads her profile picture; the stored object is then removed
        String kadia = Host.signIn("+22370000034");
        Host.signedUp(Host.person(kadia, "22370000034", "Kadia"));
        File picture = new File(mApp.getFilesDir(), "kadia.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        LenaFileUploadService.startThumbnailUpload(mApp, "LoginProfileActivity", picture.getPath(), null);
        Host.runStartedServices(mApp, LenaFileUploadService.class);
        waitFor(() -> read("people/" + kadia + "/thumbnailUrl") != null);
        assertTrue(new File((String) read("people/" + kadia + "/thumbnailUrl")).delete());
        Host.signIn("+22370000031");
        Host.signedUp(Host.person(mMe, "22370000031", "Fanta"));

        push("/topics/lenachat_uid_" + mMe, "type", "4", "uid", kadia, "message", "Ça va ?", "context", "m4", "recipient", mMe);

        int notifyId = (kadia + "4").hashCode();
        waitFor(() -> mNotifications.getNotification(notifyId) != null);
        Notification notification = mNotifications.getNotification(notifyId);
        assertEquals("Kadia", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(mApp.getString(R.string.chat_notification) + ": Ça va ?",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(BitmapFactory.decodeResource(mApp.getResources(), R.drawable.ic_launcher).sameAs(notification.getLargeIcon().getBitmap()));
    }

    @Test
    public void anOpenChatTakesOnlyItsOwnSendersMessages() {
        Intent chat = new Intent(mApp, LenaChatActivity.class).putExtra("user_key", PEER).putExtra("user_id", "32");
        ActivityController<LenaChatActivity> screen = Robolectric.buildActivity(LenaChatActivity.class, chat).setup();
        idle();
        try {
            push("/topics/lenachat_uid_" + mMe, "type", "4", "uid", PEER, "message", "Tu es là ?", "context", "m2");
            push("/topics/lenachat_uid_" + mMe, "type", "4", "uid", PEER2, "message", "Bonsoir", "context", "m3");
        } finally {
            screen.pause().stop().destroy();
        }

        assertNull(mNotifications.getNotification((PEER + "4").hashCode()));
        assertNull(read("users/" + mMe + "/chats/" + LenaliActivity.getChatId(PEER, mMe) + "/unreads"));
        assertEquals("Moussa", mNotifications.getNotification((PEER2 + "4").hashCode()).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void followerLikeAndNewUserNotificationsOpenTheMainScreenWithTheirExtras() {
        int[] types = {5, 11, 12, 23, 24};
        int[] titles = {R.string.follower_notification, R.string.like_post_notification, R.string.like_comment_notification,
                R.string.new_lenaman_notification, R.string.contact_new_lenaman_notification};
        for (int i = 0; i < types.length; i++) {
            push("/topics/lenafollow_uid_" + mMe, "type", "" + types[i], "uid", PEER, "id", "32", "message", "Awa",
                    "context", "p" + types[i], "recipient", mMe);
            Notification notification = mNotifications.getNotification(4 + types[i]);
            assertEquals(NotificationHelper.FOLLOWER_CHANNEL, notification.getChannelId());
            assertEquals(mApp.getString(titles[i]), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(LenaliActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(types[i], open.getIntExtra("request_type", 0));
            assertEquals(PEER, open.getStringExtra("user_key"));
            assertEquals("32", open.getStringExtra("user_id"));
            assertEquals("p" + types[i], open.getStringExtra("context_key"));
            assertEquals(mMe, open.getStringExtra("recipient_key"));
        }

        // tapping the follower notification shows the follower
        Intent tap = shadowOf(mNotifications.getNotification(9).contentIntent).getSavedIntent();
        ActivityController<LenaliActivity> main = Robolectric.buildActivity(LenaliActivity.class, tap).setup();
        idle();
        Intent details = nextActivity(LenaPeopleDetailsActivity.class);
        assertEquals(PEER, details.getStringExtra("user_key"));
        main.pause().stop().destroy();
    }

    @Test
    public void postNotifiesWithTheAuthorsPictureAndBothPostTypesFillTheFeed() throws Exception {
        File picture = new File(mApp.getFilesDir(), "awa.png");
        Bitmap blue = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FirebaseUtil.getPeopleRef().child(PEER).child("thumbnailUrl").setValue(android.net.Uri.fromFile(picture).toString());

        push("/topics/lenafollow_uid_" + PEER, "type", "7", "uid", PEER, "message", "Nouveau marché", "context", "p1");
        int notifyId = (PEER + "7").hashCode();
        waitFor(() -> mNotifications.getNotification(notifyId) != null);
        Notification notification = mNotifications.getNotification(notifyId);
        assertEquals("Awa", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Color.BLUE, notification.getLargeIcon().getBitmap().getPixel(8, 8));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LenaPeopleDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(PEER, open.getStringExtra("user_key"));
        assertEquals("p1", open.getStringExtra("context_key"));

        push("/topics/lenafollow_uid_" + PEER, "type", "8", "uid", PEER, "message", "Encore", "context", "p2");
        assertEquals(true, read("feed/" + mMe + "/p1"));
        assertEquals(true, read("feed/" + mMe + "/p2"));
        assertEquals(1, mNotifications.size());
        // the profile opens before the main screen runs; its chat action then does nothing
        LenaPeopleDetailsActivity profile = Robolectric.buildActivity(LenaPeopleDetailsActivity.class, open).setup().get();
        idle();
        assertTrue(((androidx.appcompat.widget.Toolbar) profile.findViewById(R.id.author_toolbar)).getMenu()
                .performIdentifierAction(R.id.action_chat, 0));
    }

    @Test
    public void commentsOnOnePostShareOneNotificationThatOpensTheComments() {
        push("/topics/lenafollow_uid_-Kpush9", "type", "9", "uid", PEER, "message", "Bravo", "context", "-Kpush9", "recipient", mMe);
        push("/topics/lenafollow_uid_-Kpush9", "type", "9", "uid", PEER2, "message", "Merci", "context", "-Kpush9", "recipient", mMe);

        assertEquals(1, mNotifications.size());
        Notification notification = mNotifications.getNotification(("-Kpush9" + "9").hashCode());
        assertEquals("Moussa", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(mApp.getString(R.string.comment_notification) + ": Merci",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LenaliCommentsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(mMe, open.getStringExtra("user_key"));
        assertEquals("-Kpush9", open.getStringExtra("context_key"));
    }

    @Test
    public void ownSponsoredAndMalformedMessagesShowNothing() {
        for (String type : new String[]{"4", "5", "7", "9"}) {
            push("/topics/lenafollow_uid_" + mMe, "type", type, "uid", mMe.toUpperCase(), "message", "moi", "context", "own" + type);
        }
        push("/topics/lenafollow_uid_" + PEER, "type", "7", "uid", PEER, "message", "Sponsored. Promo", "context", "ad");
        for (String type : new String[]{"-5", "5a", "", "99"}) {
            push("/topics/lenafollow_uid_" + mMe, "type", type, "uid", PEER, "message", "x", "context", "c");
        }

        assertEquals(0, mNotifications.size());
        // a post still lands in the feed, whoever wrote it
        assertEquals(true, read("feed/" + mMe + "/own7"));
        assertEquals(true, read("feed/" + mMe + "/ad"));
    }

    @Test
    public void callWakeUpStartsTheCallServiceOnlyForACallUser() {
        push("100000000000", "type", "1", "uid", PEER);
        assertNull(shadowOf(mApp).getNextStartedService());

        LenaliUserPreference.getInstance().save("lena_call_signed_in", true);
        QBUser qbUser = new QBUser("22370000031", null);
        qbUser.setId(31);
        LenaliUserPreference.getInstance().saveQbUser(qbUser);
        push("100000000000", "type", "1", "uid", PEER);

        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(CallService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("command_for_service", 0));
    }

    @Test
    public void alertOpensTheMainScreenAndRaisesTheAlert() {
        push("/topics/lenalert", "uid", PEER, "id", "32", "username", "22370000032", "message", "Inondation à Bamako",
                "context", "a1");

        Intent open = nextActivity(LenaliActivity.class);
        assertEquals("Inondation à Bamako", open.getStringExtra("receive_message"));
        assertEquals(PEER, open.getStringExtra("receive_uid"));
        assertEquals("a1", open.getStringExtra("receive_context_key"));
        Notification alert = mNotifications.getNotification(PEER.hashCode());
        assertEquals(NotificationHelper.CALL_CHANNEL, alert.getChannelId());
        assertEquals("+22370000032", alert.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void newTokenIsStoredRegisteredAndTheTopicsSubscribed() {
        LenaliUserPreference.getInstance().save("lena_country_zip", "223");

        mService.onNewToken("token-31");

        assertEquals("token-31", LenaliUserPreference.getInstance().get("lena_registration_token"));
        assertEquals("token-31", read("registrationTokens/" + mMe + "/" + LenaliUtils.getDeviceName().hashCode()));
        // the global, own and country topics are queued for Play services
        waitFor(() -> Stream.of("lenanews", "lenalert", "lenachat_uid_" + mMe, "lenacall_uid_" + mMe, "lenalert_223")
                .allMatch(topic -> topics().contains("S!/topics/" + topic + ",")));
    }

    // ---- host's part

    /** A data message as FCM delivers it: the sender or topic in "from", the data keys beside it. */
    private void push(String from, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        mService.onMessageReceived(new RemoteMessage(bundle));
        idle();
    }

    /** The topic operations Firebase Messaging has queued for Play services. */
    private String topics() {
        return mApp.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                .getString("topic_operation_queue", "");
    }

    private Intent nextActivity(Class<?> screen) {
        Intent next = Host.nextStarted(mApp, screen);
        assertNotNull(screen.getSimpleName() + " not started", next);
        return next;
    }

    private static void waitFor(BooleanSupplier condition) {
        Host.waitFor(condition, Duration.ofMillis(500), 25);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
