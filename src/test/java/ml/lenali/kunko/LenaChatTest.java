package ml.lenali.kunko;

import static ml.lenali.kunko.Host.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ml.lenali.kunko.base.BasePostActivity;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.models.LenaUser;
import ml.lenali.kunko.services.LenaFBMessagingService;
import ml.lenali.kunko.user.LenaliUserPreference;

/**
 * Chats: the chat list of LenaliActivity, a conversation in LenaChatActivity and what its send bar
 * writes. The signed-in user signs up through the Auth stand-in; the peer is another phone's user,
 * whose data the test writes as the host's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class)
public class LenaChatTest {

    private static final String PEER = "0f3c2b1a9e8d7c6b5a4f3e2d1c0b9a88";
    private static final String PEER2 = "7e6d5c4b3a291807f6e5d4c3b2a19081";
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application mApp;
    private String mMe;
    private String mChatId;
    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Host.setUpCleanPhone(mApp);
        mMe = signUp("+22370000001", "Awa");
        LenaPerson peer = Host.person(PEER, "22370000002", "Moussa");
        peer.setCity("Bamako");
        peer.setProfession("Tailleur");
        FirebaseUtil.getPeopleRef().child(PEER).setValue(peer);
        FirebaseUtil.getUsersRef().child(PEER).setValue(new LenaUser(PEER, peer.getUsername()));
        mChatId = LenaliActivity.getChatId(PEER, mMe);
        idle();
    }

    /** Screens left open would still take the broadcasts of the next test. */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : mScreens) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void chatListRowOpensTheConversationWhereATextIsSent() {
        long now = System.currentTimeMillis();
        String older = putMessage(mChatId, PEER, "Bonsoir", now - 3 * DAY);
        String last = putMessage(mChatId, PEER, "Salut Awa", now);
        Map<String, Object> unread = new HashMap<>();
        unread.put(older, now - 3 * DAY);
        unread.put(last, now);
        putChatEntry(mMe, PEER, last, now, unread);
        // an older conversation, all read
        FirebaseUtil.getPeopleRef().child(PEER2).setValue(Host.person(PEER2, "22370000004", "Fanta"));
        String earlier = putMessage(LenaliActivity.getChatId(PEER2, mMe), mMe, "A demain", now - DAY);
        putChatEntry(mMe, PEER2, earlier, now - DAY, null);

        LenaliActivity main = mainScreen();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        RecyclerView chats = main.findViewById(R.id.viewpager).findViewWithTag(LenaChatListFragment.TAG)
                .findViewById(R.id.messages_recycler_view);
        View row = row(chats, "Salut Awa");
        View read = row(chats, "A demain");
        assertEquals("Moussa", text(row, R.id.message_author_name));
        assertEquals("2", text(row, R.id.unread_messages));
        assertEquals("Fanta", text(read, R.id.message_author_name));
        assertEquals(View.GONE, read.findViewById(R.id.unread_messages).getVisibility());
        assertTrue(row.getTop() < read.getTop());

        row.findViewById(R.id.context_layout).performClick();
        LenaChatActivity chat = open(shadowOf(mApp).getNextStartedActivity());
        assertEquals("Moussa", text(chat.findViewById(R.id.author_view), R.id.message_author_name));
        assertEquals("Tailleur, Bamako", text(chat.findViewById(R.id.author_view), R.id.message_author_detail));
        RecyclerView messages = chat.findViewById(R.id.messages_recycler_view);
        assertEquals(new SimpleDateFormat(chat.getString(R.string.history_chat_date_format)).format(new Date(now - 3 * DAY)),
                text(row(messages, "Bonsoir"), R.id.separator_text));
        assertEquals(chat.getString(R.string.today), text(row(messages, "Salut Awa"), R.id.separator_text));
        // each day's first row keeps its separator when the list binds its rows again
        messages.getAdapter().notifyDataSetChanged();
        idle();
        assertEquals(View.VISIBLE, row(messages, "Bonsoir").findViewById(R.id.separator).getVisibility());
        assertEquals(View.VISIBLE, row(messages, "Salut Awa").findViewById(R.id.separator).getVisibility());
        assertEquals(true, read("viewed/" + last + "/" + mMe));
        assertNull(read("users/" + mMe + "/chats/" + mChatId + "/unread"));

        ((TextView) chat.findViewById(R.id.input_text)).setText("Bonjour Moussa");
        chat.findViewById(R.id.input_mic_fab).performClick();
        idle();
        String sent = (String) read("users/" + mMe + "/chats/" + mChatId + "/lastMessage");
        assertEquals("Bonjour Moussa", read("chats/" + mChatId + "/messages/" + sent + "/text"));
        assertEquals(sent, read("users/" + PEER + "/chats/" + mChatId + "/lastMessage"));
        assertEquals(mMe, read("users/" + PEER + "/chats/" + mChatId + "/peerUid"));
        assertNotNull(read("users/" + PEER + "/chats/" + mChatId + "/unread/" + sent));
        assertEquals(View.GONE, row(messages, "Bonjour Moussa").findViewById(R.id.separator).getVisibility());
    }

    @Test
    public void audioChatActionRecordsAndSendsAVoiceMessage() throws Exception {
        LenaliActivity main = mainScreen();
        main.onMessageAuthorAudioChat(new LenaPerson(PEER, "22370000002"), PEER, null);
        LenaChatActivity chat = open(shadowOf(main).getNextStartedActivity());

        // The screen opened recording, which the phone's microphone fills.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        chat.findViewById(R.id.input_mic_fab).performClick();
        idle();

        String sent = (String) read("users/" + mMe + "/chats/" + mChatId + "/lastMessage");
        Map<?, ?> message = (Map<?, ?>) read("chats/" + mChatId + "/messages/" + sent);
        Intent upload = nextUpload();
        assertEquals("chats/" + mChatId + "/messages/" + sent + "/audioUrl", upload.getStringExtra("parent"));
        assertEquals(message.get("audioStorageUri"), new File(upload.getStringExtra("uri")).getName());
        assertTrue(new File(upload.getStringExtra("uri")).exists());
        assertNotNull(read("users/" + PEER + "/chats/" + mChatId + "/unread/" + sent));
    }

    @Test
    public void photoFromTheGalleryIsSentWithItsDescription() throws Exception {
        LenaliActivity main = mainScreen();
        main.onMessageAuthorChat(new LenaPerson(PEER, "22370000002"), PEER, null);
        LenaChatActivity chat = open(shadowOf(main).getNextStartedActivity());

        // the user allowed the camera at an earlier photo
        shadowOf(mApp).grantPermissions(android.Manifest.permission.CAMERA);
        chat.findViewById(R.id.input_photo_album_icon).performClick();
        ShadowActivity.IntentForResult pick = nextForResult(chat, Intent.ACTION_PICK);
        // the user picks a picture in the gallery, then describes it on the post screen
        File picture = new File(mApp.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult post = nextForResult(chat, BasePostActivity.class.getName());
        shadowOf(chat).receiveResult(post.intent, Activity.RESULT_OK, new Intent().putExtra("Description", "Mon tissu"));
        idle();

        String sent = (String) read("users/" + mMe + "/chats/" + mChatId + "/lastMessage");
        Map<?, ?> message = (Map<?, ?>) read("chats/" + mChatId + "/messages/" + sent);
        assertEquals("Mon tissu", message.get("text"));
        Intent photo = nextUpload();
        assertEquals("chats/" + mChatId + "/messages/" + sent + "/photoUrl", photo.getStringExtra("parent"));
        assertEquals(message.get("photoStorageUri"), new File(photo.getStringExtra("uri")).getName());
        Intent thumbnail = nextUpload();
        assertEquals("chats/" + mChatId + "/messages/" + sent + "/thumbnailUrl", thumbnail.getStringExtra("parent"));
        assertEquals(message.get("thumbnailStorageUri"), new File(thumbnail.getStringExtra("uri")).getName());
    }

    @Test
    public void onlyOnesOwnMessageCanBeDeleted() {
        long now = System.currentTimeMillis();
        String theirs = putMessage(mChatId, PEER, "Salut Awa", now - 1000);
        String mine = putMessage(mChatId, mMe, "Message de trop", now);
        LenaliActivity main = mainScreen();
        main.onMessageAuthorChat(new LenaPerson(PEER, "22370000002"), PEER, null);
        LenaChatActivity chat = open(shadowOf(main).getNextStartedActivity());
        RecyclerView messages = chat.findViewById(R.id.messages_recycler_view);

        assertEquals(View.GONE, row(messages, "Salut Awa").findViewById(R.id.message_share_icon).getVisibility());
        row(messages, "Message de trop").findViewById(R.id.message_share_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        idle();

        assertNull(read("chats/" + mChatId + "/messages/" + mine));
        assertNotNull(read("chats/" + mChatId + "/messages/" + theirs));
        assertNull(row(messages, "Message de trop"));
    }

    @Test
    public void chatNotificationOpensTheChatWhichClearsItsUnread() {
        LenaliActivity main = mainScreen();
        // what the peer's phone writes when sending, then the push the server sends for it
        long now = System.currentTimeMillis();
        String sent = putMessage(mChatId, PEER, "Tu es là ?", now);
        putChatEntry(mMe, PEER, sent, now, Collections.<String, Object>singletonMap(sent, now));
        LenaFBMessagingService service = Robolectric.buildService(LenaFBMessagingService.class).create().get();
        Bundle push = new Bundle();
        push.putString("from", "/topics/lenachat_uid_" + mMe);
        push.putString("type", "4");
        push.putString("uid", PEER);
        push.putString("message", "Tu es là ?");
        push.putString("context", sent);
        push.putString("recipient", mMe);
        service.onMessageReceived(new RemoteMessage(push));
        idle();
        int notifyId = (PEER + "4").hashCode();
        assertNotNull(read("users/" + mMe + "/chats/" + mChatId + "/unreads/" + notifyId));

        // one message counts once, on the chat list's badge and on the notification
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        assertEquals("1", text(row(main.findViewById(R.id.viewpager).findViewWithTag(LenaChatListFragment.TAG)
                .findViewById(R.id.messages_recycler_view), "Tu es là ?"), R.id.unread_messages));
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getNotification(notifyId).number);
        LenaChatActivity chat = open(shadowOf(shadowOf(notifications).getNotification(notifyId).contentIntent).getSavedIntent());
        assertEquals("Moussa", text(chat.findViewById(R.id.author_view), R.id.message_author_name));
        assertNotNull(row(chat.findViewById(R.id.messages_recycler_view), "Tu es là ?"));
        assertNull(read("users/" + mMe + "/chats/" + mChatId + "/unread"));
    }

    @Test
    public void bothSidesMeetInTheSameChat() throws Exception {
        // the other user, on a phone of their own, writes first
        String other = switchUser("+22370000003", "Fanta");
        LenaliActivity main = mainScreen();
        main.onMessageAuthorChat(new LenaPerson(mMe, "22370000001"), mMe, null);
        LenaChatActivity chat = open(shadowOf(main).getNextStartedActivity());
        ((TextView) chat.findViewById(R.id.input_text)).setText("Bonjour Awa");
        chat.findViewById(R.id.input_mic_fab).performClick();
        idle();

        switchUser("+22370000001", "Awa");
        main = mainScreen();
        main.onMessageAuthorChat(new LenaPerson(other, "22370000003"), other, null);
        chat = open(shadowOf(main).getNextStartedActivity());
        assertEquals("Fanta", text(chat.findViewById(R.id.author_view), R.id.message_author_name));
        assertNotNull(row(chat.findViewById(R.id.messages_recycler_view), "Bonjour Awa"));
    }

    @Test
    public void chattingWithOneselfIsTheNotebook() {
        LenaliActivity main = mainScreen();
        main.onMessageAuthorChat(new LenaPerson(mMe, "22370000001"), mMe, null);
        LenaChatActivity chat = open(shadowOf(main).getNextStartedActivity());
        View header = chat.findViewById(R.id.author_view);
        assertEquals(chat.getString(R.string.notebook), text(header, R.id.message_author_name));
        assertEquals(chat.getString(R.string.notebook_detail), text(header, R.id.message_author_detail));
        assertEquals(0, ((Toolbar) chat.findViewById(R.id.author_toolbar)).getMenu().size());

        ((TextView) chat.findViewById(R.id.input_text)).setText("Acheter du pain");
        chat.findViewById(R.id.input_mic_fab).performClick();
        idle();
        String notebook = LenaliActivity.getChatId(mMe, mMe);
        String sent = (String) read("users/" + mMe + "/chats/" + notebook + "/lastMessage");
        assertEquals("Acheter du pain", read("chats/" + notebook + "/messages/" + sent + "/text"));
        assertNotNull(row(chat.findViewById(R.id.messages_recycler_view), "Acheter du pain"));
    }

    @Test
    public void peersPresenceShowsInTheHeader() {
        FirebaseDatabase.getInstance().getReference("users/" + PEER + "/connections").push().setValue(true);
        LenaliActivity main = mainScreen();
        main.onMessageAuthorChat(new LenaPerson(PEER, "22370000002"), PEER, null);
        LenaChatActivity chat = open(shadowOf(main).getNextStartedActivity());
        View header = chat.findViewById(R.id.author_view);
        assertEquals(chat.getString(R.string.connection_status), text(header, R.id.message_author_detail));

        FirebaseDatabase.getInstance().getReference("users/" + PEER + "/connections").removeValue();
        idle();
        assertEquals("Tailleur, Bamako", text(header, R.id.message_author_detail));
    }

    @Test
    public void chatAboutAPostShowsThePostAndCarriesIt() {
        String postKey = FirebaseUtil.getPostsRef().push().getKey();
        LenaMessage post = new LenaMessage(postKey, PEER, LenaMessage.MessageType.POST.ordinal(), "Bazin à vendre", 1700000000000L);
        post.setAudioUrl("https://storage.example/post.m4a");
        FirebaseUtil.getPostsRef().child(postKey).setValue(post);
        LenaliActivity main = mainScreen();
        main.onMessageAuthorChat(new LenaPerson(PEER, "22370000002"), postKey, post);
        LenaChatActivity chat = open(shadowOf(main).getNextStartedActivity());

        View context = chat.findViewById(R.id.context_layout);
        assertEquals(View.VISIBLE, context.getVisibility());
        assertEquals("Bazin à vendre", text(context, R.id.message_text));
        assertEquals(View.VISIBLE, context.findViewById(R.id.photo_player_fab_layout).getVisibility());

        ((TextView) chat.findViewById(R.id.input_text)).setText("Quel prix ?");
        chat.findViewById(R.id.input_mic_fab).performClick();
        idle();
        String sent = (String) read("users/" + mMe + "/chats/" + mChatId + "/lastMessage");
        assertEquals(postKey, read("chats/" + mChatId + "/messages/" + sent + "/context"));
        assertEquals(PEER, read("chats/" + mChatId + "/messages/" + sent + "/contextUid"));
    }

    // ---- the host's part: users, their data, the phone

    private String signUp(String phone, String name) {
        String uid = Host.signIn(phone);
        Host.signedUp(Host.person(uid, phone.substring(1), name));
        return uid;
    }

    private String switchUser(String phone, String name) {
        FirebaseAuth.getInstance().signOut();
        LenaliUserPreference.getInstance().clearAll();
        return signUp(phone, name);
    }

    private static String putMessage(String chatId, String uid, String text, long timestamp) {
        String key = FirebaseUtil.getChatsRef().child(chatId).child("messages").push().getKey();
        FirebaseUtil.getChatsRef().child(chatId).child("messages").child(key)
                .setValue(new LenaMessage(key, uid, LenaMessage.MessageType.CHAT.ordinal(), text, timestamp));
        return key;
    }

    private void putChatEntry(String uid, String peerUid, String lastMessage, long timestamp, Map<String, Object> unread) {
        String chatId = LenaliActivity.getChatId(peerUid, uid);
        Map<String, Object> chat = new HashMap<>();
        chat.put("key", chatId);
        chat.put("peerUid", peerUid);
        chat.put("detail", "Lenachat");
        chat.put("lastMessage", lastMessage);
        chat.put("timestamp", timestamp);
        chat.put("unread", unread);
        FirebaseUtil.getUsersRef().child(uid).child("chats").child(chatId).setValue(chat);
    }

    private LenaliActivity mainScreen() {
        LenaliActivity main = screen(Robolectric.buildActivity(LenaliActivity.class));
        idle();
        return main;
    }

    private LenaChatActivity open(Intent intent) {
        assertEquals(LenaChatActivity.class.getName(), intent.getComponent().getClassName());
        LenaChatActivity chat = screen(Robolectric.buildActivity(LenaChatActivity.class, intent));
        idle();
        return chat;
    }

    private <T extends Activity> T screen(ActivityController<T> controller) {
        mScreens.add(0, controller);
        return controller.setup().get();
    }

    private Intent nextUpload() {
        Intent service;
        while ((service = shadowOf(mApp).getNextStartedService()) != null) {
            if (service.getStringExtra("parent") != null) {
                return service;
            }
        }
        throw new AssertionError("no upload started");
    }

    /** The next screen the activity started for a result, by action or class; the picture is resized meanwhile. */
    private static ShadowActivity.IntentForResult nextForResult(Activity activity, String what) throws Exception {
        for (int wait = 0; wait < 40; wait++) {
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (what.equals(next.intent.getAction())
                        || (next.intent.getComponent() != null && what.equals(next.intent.getComponent().getClassName()))) {
                    return next;
                }
            }
            Thread.sleep(50);
            idle();
        }
        throw new AssertionError(what + " not started");
    }

    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(text(list.getChildAt(i), R.id.message_text))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
