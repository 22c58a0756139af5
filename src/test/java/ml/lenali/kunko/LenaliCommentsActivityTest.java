package ml.lenali.kunko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import ml.lenali.kunko.base.BaseSharePostActivity;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.services.CallService;
import ml.lenali.kunko.services.LenaFileUploadService;
import ml.lenali.kunko.user.LenaliUserPreference;

/**
 * Comments, replies and sharing a post, as a signed-in user on a tall phone (every row laid out).
 * The user signs in through the Auth stand-in and has what sign-up leaves; the post of "Awa" in the
 * common feed is set up in the database stand-in as the host's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp", shadows = Microphone.class)
public class LenaliCommentsActivityTest {

    static final int COMMENT = LenaMessage.MessageType.COMMENT.ordinal();
    static final int POST = LenaMessage.MessageType.POST.ordinal();

    Application app;
    String me;
    LenaliActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.setUpCleanPhone(app);
        me = Host.signIn("+22370000021");
        // What sign-up leaves: people/<me>, users/<me>, username/<name> and the preferences
        LenaPerson person = person(me, "Moussa");
        person.setProfileCreatedAt(1000L);
        Host.signedUp(person);
        LenaliUserPreference.getInstance().save("lena_local_language", "tout");
        shadowOf(app).grantPermissions(LenaliSplashActivity.audioPerms);
        // The author and her post in the common feed
        ref("people/author1").setValue(new ObjectMapper().convertValue(person("author1", "Awa"), Map.class));
        ref("posts/-Post1").setValue(message("-Post1", "author1", POST, "Hello post"));
        ref("users/author1/posts/-Post1").setValue(true);
        ref("feed/" + LenaliActivity.FEED_KEY + "/-Post1").setValue(true);
        main = Robolectric.buildActivity(LenaliActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        CallService.sBacAdmins = null;
    }

    // ---- host helpers

    static DatabaseReference ref(String path) {
        return FirebaseUtil.getBaseRef().child(path);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @SuppressWarnings("unchecked")
    static <T> T read(String path) {
        return (T) Host.read(path);
    }

    static LenaPerson person(String uid, String name) {
        LenaPerson person = new LenaPerson(uid, name.toLowerCase());
        person.setName(name);
        return person;
    }

    static LenaMessage message(String key, String uid, int type, String text) {
        return new LenaMessage(key, uid, type, text, 1000L);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    View feedRow() {
        return main.mLenaFeedFragment.mLenaMessagesListViewHolder.mRecyclerView.getChildAt(0);
    }

    <T extends Activity> T follow(Class<T> cls) {
        Intent next = Host.nextStarted(app, null);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, next).setup().get();
        idle();
        return activity;
    }

    /** Where the upload that the app started will put the file's address. */
    String startedUploadTarget() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.hasExtra(LenaFileUploadService.PARAM_PARENT)) {
                return intent.getStringExtra(LenaFileUploadService.PARAM_PARENT);
            }
        }
        return null;
    }

    /** Taps the mic (recording starts), waits until it may send, and taps it again. */
    static void recordWith(View micFab) {
        micFab.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        micFab.performClick();
        idle();
    }

    // ---- the job

    @Test
    @SuppressWarnings("unchecked")
    public void aCommentIsSentRepliedToAndDeletedThroughTheScreens() throws Exception {
        feedRow().findViewById(R.id.message_comment_icon).performClick();
        LenaliCommentsActivity comments = follow(LenaliCommentsActivity.class);
        RecyclerView list = comments.findViewById(R.id.messages_recycler_view);
        // The header shows the post and its author, whose chat action opens the chat with her
        View header = comments.findViewById(R.id.context_layout);
        assertEquals("Hello post", text(header, R.id.message_text));
        assertEquals("Awa", text(header, R.id.message_author_name));
        ((Toolbar) header.findViewById(R.id.author_toolbar)).getMenu().performIdentifierAction(R.id.action_chat, 0);
        Intent chat = Host.nextStarted(app, LenaChatActivity.class);
        assertNotNull(chat);

        ((TextView) comments.findViewById(R.id.input_text)).setText("Nice post");
        comments.findViewById(R.id.input_mic_fab).performClick();
        idle();
        Map<String, Object> thread = read("comments/-Post1");
        assertEquals(1, thread.size());
        String commentKey = thread.keySet().iterator().next();
        Map<String, Object> comment = (Map<String, Object>) thread.get(commentKey);
        assertEquals(me, comment.get("uid"));
        assertEquals((long) COMMENT, comment.get("type"));
        assertEquals("-Post1", comment.get("context"));
        View row = list.getChildAt(0);
        assertEquals("Nice post", text(row, R.id.message_text));
        assertEquals(View.GONE, row.findViewById(R.id.message_comment_icon).getVisibility());

        // Reply: the comment's reply icon opens the share screen with the comment quoted on top
        row.findViewById(R.id.message_share_icon).performClick();
        BaseSharePostActivity reply = follow(BaseSharePostActivity.class);
        assertEquals("Nice post", text(reply.findViewById(R.id.main_form), R.id.message_text));
        ((TextView) reply.findViewById(R.id.input_description_text)).setText("I agree");
        reply.findViewById(R.id.done_fab).performClick();
        idle();
        assertTrue(reply.isFinishing());
        thread = read("comments/-Post1");
        assertEquals(2, thread.size());
        assertEquals(2, list.getChildCount());
        View replyRow = list.getChildAt(1);
        assertEquals("Nice post", text(replyRow, R.id.message_text));
        assertTrue(text(replyRow, R.id.message_text_context).endsWith("I agree"));

        // Deleting one's own comment, confirmed in the dialog
        Toolbar toolbar = list.getChildAt(0).findViewById(R.id.author_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_delete).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        idle();
        assertNull(read("comments/-Post1/" + commentKey));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    // ---- the rules it rests on

    @Test
    @SuppressWarnings("unchecked")
    public void theAudioCommentIconOpensTheThreadRecordingAndSendsAVoiceComment() throws Exception {
        feedRow().findViewById(R.id.message_audio_comment_icon).performClick();
        LenaliCommentsActivity comments = follow(LenaliCommentsActivity.class);
        View mic = comments.findViewById(R.id.input_mic_fab);
        assertFalse(mic.isEnabled());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        mic.performClick();
        idle();
        Map<String, Object> thread = read("comments/-Post1");
        assertEquals(1, thread.size());
        String key = thread.keySet().iterator().next();
        Map<String, Object> comment = (Map<String, Object>) thread.get(key);
        assertNotNull(comment.get("audioStorageUri"));
        assertNull(comment.get("text"));
        assertEquals("-Post1", comment.get("context"));
        assertEquals(1, ((RecyclerView) comments.findViewById(R.id.messages_recycler_view)).getChildCount());
        assertEquals("comments/-Post1/" + key + "/audioUrl", startedUploadTarget());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aSharedPostLandsWithItsContextInPostsFeedsAndShares() throws Exception {
        LenaliUserPreference.getInstance().save("lena_local_language", "wolof");
        feedRow().findViewById(R.id.message_share_icon).performClick();
        BaseSharePostActivity share = follow(BaseSharePostActivity.class);
        View top = share.findViewById(R.id.main_form);
        assertEquals("Hello post", text(top, R.id.message_text));
        assertEquals("Awa", text(top, R.id.message_author_name));

        ((TextView) share.findViewById(R.id.input_description_text)).setText("Look at this");
        recordWith(share.getSupportFragmentManager().findFragmentById(R.id.audio_input_fragment)
                .getView().findViewById(R.id.input_mic_fab));
        assertTrue(share.isFinishing());
        Map<String, Object> mine = read("users/" + me + "/posts");
        assertEquals(1, mine.size());
        String key = mine.keySet().iterator().next();
        Map<String, Object> post = read("posts/" + key);
        assertEquals(me, post.get("uid"));
        assertEquals((long) POST, post.get("type"));
        assertEquals("-Post1", post.get("context"));
        assertEquals("Look at this", post.get("text"));
        assertNotNull(post.get("audioStorageUri"));
        assertEquals(true, read("feed/" + LenaliActivity.FEED_KEY + "/" + key));
        assertEquals(true, read("feed/wolof/" + LenaliActivity.FEED_KEY + "/" + key));
        assertEquals(true, read("shares/-Post1/" + me));
        assertEquals("posts/" + key + "/audioUrl", startedUploadTarget());
    }

    @Test
    public void aShareWithAllLanguagesSetStaysInTheAllLanguagesFeed() throws Exception {
        // setUp leaves "tout", as sign-up writes it; no language is chosen on the share screen
        feedRow().findViewById(R.id.message_share_icon).performClick();
        BaseSharePostActivity share = follow(BaseSharePostActivity.class);
        share.findViewById(R.id.done_fab).performClick();
        idle();

        Map<String, Object> mine = read("users/" + me + "/posts");
        String key = mine.keySet().iterator().next();
        assertEquals(true, read("feed/tout/" + LenaliActivity.FEED_KEY + "/" + key));
        assertNull(read("feed/bambara"));
        assertEquals("tout", LenaliUserPreference.getInstance().get("lena_local_language"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sharingAShareKeepsTheFirstPostAsContext() throws Exception {
        LenaMessage reshared = message("-Share1", "author1", POST, "See this");
        reshared.setContext("-Post1");
        main.onMessageShare(person("author1", "Awa"), "-Share1", reshared);
        BaseSharePostActivity share = follow(BaseSharePostActivity.class);
        share.findViewById(R.id.done_fab).performClick();
        idle();

        Map<String, Object> mine = read("users/" + me + "/posts");
        Map<String, Object> post = read("posts/" + mine.keySet().iterator().next());
        assertEquals("-Post1", post.get("context"));
        assertEquals(true, read("shares/-Post1/" + me));
        assertNull(read("shares/-Share1"));
    }

    @Test
    public void onlyTheAuthorOrAnAdminDeletesAComment() throws Exception {
        LenaMessage comment = message("-C1", "author1", COMMENT, "Thanks");
        comment.setContext("-Post1");
        ref("comments/-Post1/-C1").setValue(comment);
        feedRow().findViewById(R.id.message_comment_icon).performClick();
        LenaliCommentsActivity comments = follow(LenaliCommentsActivity.class);
        View row = ((RecyclerView) comments.findViewById(R.id.messages_recycler_view)).getChildAt(0);
        assertFalse(((Toolbar) row.findViewById(R.id.author_toolbar)).getMenu().findItem(R.id.action_delete).isVisible());

        comments.onMessageDelete(person("author1", "Awa"), "-C1", comment);
        idle();
        assertNull(ShadowDialog.getLatestDialog());

        CallService.sBacAdmins = "[" + me + "]";
        comments.onMessageDelete(person("author1", "Awa"), "-C1", comment);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cancel).performClick();
        idle();
        assertNotNull(read("comments/-Post1/-C1"));
        comments.onMessageDelete(person("author1", "Awa"), "-C1", comment);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        idle();
        assertNull(read("comments/-Post1/-C1"));
    }

    @Test
    public void sharingSignedOutIsCancelledAndWritesNothing() throws Exception {
        feedRow().findViewById(R.id.message_share_icon).performClick();
        BaseSharePostActivity share = follow(BaseSharePostActivity.class);
        FirebaseAuth.getInstance().signOut();
        share.findViewById(R.id.done_fab).performClick();
        idle();

        assertTrue(share.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(share).getResultCode());
        assertEquals(1, ((Map<?, ?>) read("posts")).size());
        assertNull(read("shares"));
    }
}
