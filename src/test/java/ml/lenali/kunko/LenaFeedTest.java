package ml.lenali.kunko;

import static ml.lenali.kunko.Host.read;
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
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ml.lenali.kunko.adapters.LenaMessageViewHolder;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.services.LenaFileUploadService;
import ml.lenali.kunko.user.LenaliUserPreference;
import ml.lenali.lenaplayer.LenaPlayer;

/**
 * The main screen, the feed, posting and a post's actions, as a signed-in user. The user signs in
 * through the Auth stand-in and has the profile and preferences that the sign-up wizard leaves;
 * the other people and their posts are set up in the database stand-in as the host's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class)
public class LenaFeedTest {

    static final String FEED = LenaliActivity.FEED_KEY;

    Application app;
    String me;
    ActivityController<LenaliActivity> mainController;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.setUpCleanPhone(app);
        LenaliUserPreference pref = LenaliUserPreference.getInstance();
        me = Host.signIn("+22370000011");
        // What the sign-up wizard leaves: people/<me>, users/<me>, username/<name> and the
        // preferences of a signed-up user
        LenaPerson person = new LenaPerson(me, "moussa");
        person.setName("Moussa");
        person.setCity("Bamako");
        person.setLanguage("tout");
        person.setProfileCreatedAt(1000L);
        person.setProfileUpdatedAt(1000L);
        Host.signedUp(person);
        pref.save("lena_phone_number", "+22370000011");
        pref.save("lena_face_profile_uploaded", true);
        pref.save("lena_face_signed_in", true);
        pref.save("lena_face_logged_in", true);
        pref.save("lena_chat_enabled", true);
        pref.save("lena_call_enabled", true);
        pref.save("lena_local_language", "tout");
        shadowOf(app).grantPermissions(LenaliSplashActivity.audioPerms);
        person("author1", "Awa");
        idle();
    }

    @After
    public void tearDown() {
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
    }

    // ---- host helpers

    static DatabaseReference ref(String path) {
        return FirebaseUtil.getBaseRef().child(path);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The main clock and the app's background threads (storage, resizing) both move on. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            idle();
            Thread.sleep(30);
        }
    }

    static Map<String, Object> person(String uid, String name) {
        Map<String, Object> person = new HashMap<>();
        person.put("uid", uid);
        person.put("name", name);
        person.put("username", name.toLowerCase());
        ref("people/" + uid).setValue(person);
        return person;
    }

    static Map<String, Object> post(String feed, String key, String uid, String text) {
        Map<String, Object> post = new HashMap<>();
        post.put("key", key);
        post.put("uid", uid);
        post.put("type", 2);
        post.put("text", text);
        post.put("timestamp", 1000L);
        ref("posts/" + key).setValue(post);
        ref("users/" + uid + "/posts/" + key).setValue(true);
        ref("feed/" + feed + "/" + key).setValue(true);
        return post;
    }

    LenaliActivity startMain() throws InterruptedException {
        mainController = Robolectric.buildActivity(LenaliActivity.class).setup();
        settle();
        return mainController.get();
    }

    static List<String> feedKeys(LenaliActivity main) {
        RecyclerView.Adapter<?> adapter = main.mLenaFeedFragment.mLenaMessagesListViewHolder.mAdapter;
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            keys.add(((com.firebase.ui.database.FirebaseRecyclerAdapter<?, ?>) adapter).getRef(i).getKey());
        }
        return keys;
    }

    /** The bound row of the post key, scrolled into view. */
    static LenaMessageViewHolder row(LenaliActivity main, String key) throws InterruptedException {
        RecyclerView list = main.mLenaFeedFragment.mLenaMessagesListViewHolder.mRecyclerView;
        list.scrollToPosition(feedKeys(main).indexOf(key));
        settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            LenaMessageViewHolder holder = (LenaMessageViewHolder) list.getChildViewHolder(list.getChildAt(i));
            if (holder.mMessage != null && key.equals(holder.mMessage.getKey())) {
                return holder;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    /** Runs the services the app started, as the system would. */
    void runStartedServices() throws InterruptedException {
        Host.runStartedServices(app, LenaFileUploadService.class);
        settle();
    }

    // ---- one test per job

    @Test
    public void mainScreenShowsTheFeedNewestLastWithTheSendBarOnItsTab() throws Exception {
        post(FEED, "-P1", "author1", "first");
        post(FEED, "-P2", "author1", "second");
        post("bambara/" + FEED, "-P3", "author1", "elsewhere");

        LenaliActivity main = startMain();

        assertEquals(3, main.mTabLayout.getTabCount());
        assertEquals(java.util.Arrays.asList("-P1", "-P2"), feedKeys(main));
        LenaMessageViewHolder newest = row(main, "-P2");
        assertEquals("second", newest.mMessageText.getText().toString());
        assertEquals("Awa", newest.mAuthorText.getText().toString());
        assertEquals(View.VISIBLE, main.mSendBarLayout.getVisibility());

        main.mTabLayout.getTabAt(1).select();
        idle();
        assertEquals(1, main.getSelectedTabPosition());
        assertEquals(View.GONE, main.mSendBarLayout.getVisibility());
    }

    @Test
    public void textPostIsWrittenWhereTheReadersLook() throws Exception {
        LenaliUserPreference.getInstance().save("lena_local_language", "wolof");
        LenaliActivity main = startMain();
        LenaSendFragment send = main.mLenaSendFragment;

        send.mText.setText("I ni ce");
        send.mMicFab.performClick();
        settle();

        List<String> keys = feedKeys(main);
        assertEquals(1, keys.size());
        String key = keys.get(0);
        @SuppressWarnings("unchecked")
        Map<String, Object> post = (Map<String, Object>) read("posts/" + key);
        assertEquals("I ni ce", post.get("text"));
        assertEquals(me, post.get("uid"));
        assertEquals(true, read("users/" + me + "/posts/" + key));
        assertEquals(true, read("feed/" + FEED + "/" + key));
        assertEquals(true, read("feed/wolof/" + FEED + "/" + key));
        assertEquals("", send.mText.getText().toString());
        // The contacts tab lists the user's own posts
        assertEquals(1, main.mLenaContactsFragment.mLenaMessagesListViewHolder.mAdapter.getItemCount());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void voicePostIsRecordedWithTheMicAndItsUploadLandsInThePost() throws Exception {
        LenaliActivity main = startMain();
        LenaSendFragment send = main.mLenaSendFragment;

        send.mMicFab.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(send.mMicFab.isEnabled());
        send.mMicFab.performClick();
        settle();

        String key = feedKeys(main).get(0);
        assertNotNull(read("posts/" + key + "/audioStorageUri"));
        assertNull(read("posts/" + key + "/text"));
        runStartedServices();
        assertNotNull(read("posts/" + key + "/audioUrl"));

        // the row plays the uploaded clip and draws the author's letter picture
        LenaMessageViewHolder row = row(main, key);
        row.mAudioPlayerFab.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        LenaPlayer player = row.mLenaAudioPlayerFab.getLenaPlayer();
        assertNotNull(player);
        assertEquals(read("posts/" + key + "/audioUrl"), player.getFilePath());
        assertEquals(LenaPlayer.RUNNING, player.status);
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(row.mIconView.getWidth(),
                row.mIconView.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        row.mIconView.draw(new android.graphics.Canvas(picture));
        assertTrue(android.graphics.Color.alpha(picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2)) > 0);
    }
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void photoPostGoesThroughThePostScreenWithLanguageDescriptionAndVoiceNote() throws Exception {
        LenaliActivity main = startMain();
        LenaSendFragment send = main.mLenaSendFragment;
        // a picture in the phone's gallery
        java.io.File picture = new java.io.File(app.getFilesDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }

        send.mInputPhotoAlbumView.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(picture)));
        // the picture is resized on a background thread
        Intent postIntent = null;
        for (int i = 0; i < 20 && postIntent == null; i++) {
            settle();
            postIntent = Host.nextStarted(app, ml.lenali.kunko.base.BasePostActivity.class);
        }
        ActivityController<ml.lenali.kunko.base.BasePostActivity> postController =
                Robolectric.buildActivity(ml.lenali.kunko.base.BasePostActivity.class, postIntent).setup();
        ml.lenali.kunko.base.BasePostActivity postScreen = postController.get();
        settle();
        android.widget.Spinner spinner = postScreen.findViewById(R.id.language_spinner);
        spinner.setSelection(3); // Peulh
        ((android.widget.TextView) postScreen.findViewById(R.id.input_description_text)).setText("Mon champ");
        LenaMessageFragment voiceNote = (LenaMessageFragment) postScreen.getSupportFragmentManager()
                .findFragmentById(R.id.audio_input_fragment);
        voiceNote.mMicFab.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        voiceNote.mMicFab.performClick();
        settle();
        assertTrue(postScreen.isFinishing());
        // the post screen's result reaches the send bar that started it
        shadowOf(main).receiveResult(postIntent, shadowOf(postScreen).getResultCode(), shadowOf(postScreen).getResultIntent());
        settle();

        assertEquals("peulh", LenaliUserPreference.getInstance().get("lena_local_language"));
        List<String> keys = feedKeys(main);
        assertEquals(1, keys.size());
        String key = keys.get(0);
        assertEquals(true, read("feed/" + FEED + "/" + key));
        assertEquals(true, read("feed/peulh/" + FEED + "/" + key));
        assertEquals(true, read("users/" + me + "/posts/" + key));
        assertEquals("Mon champ", read("posts/" + key + "/text"));
        assertNotNull(read("posts/" + key + "/photoStorageUri"));
        assertNotNull(read("posts/" + key + "/thumbnailStorageUri"));
        assertNotNull(read("posts/" + key + "/audioStorageUri"));
        runStartedServices();
        assertNotNull(read("posts/" + key + "/photoUrl"));
        assertNotNull(read("posts/" + key + "/thumbnailUrl"));
        assertNotNull(read("posts/" + key + "/audioUrl"));
    }

    @Test
    public void likeUnlikeAndViewsAreCountedOnAPost() throws Exception {
        post(FEED, "-P1", "author1", "first");
        ref("likes/-P1/someone").setValue(true);
        LenaliActivity main = startMain();
        LenaMessageViewHolder row = row(main, "-P1");

        // shown is viewed
        assertEquals(true, read("viewed/-P1/" + me));
        assertEquals("1", row.mNumViewedText.getText().toString());
        assertEquals("1", row.mNumLikesText.getText().toString());

        row.mLikeIcon.performClick();
        settle();
        assertEquals(true, read("likes/-P1/" + me));
        assertEquals("2", row.mNumLikesText.getText().toString());
        assertEquals(R.drawable.ic_favorite_black_48dp, shadowOf(row.mLikeIcon.getDrawable()).getCreatedFromResId());

        row.mLikeIcon.performClick();
        settle();
        assertNull(read("likes/-P1/" + me));
        assertEquals("1", row.mNumLikesText.getText().toString());
        assertEquals(R.drawable.ic_favorite_outline_black_48dp, shadowOf(row.mLikeIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theAuthorIsFollowedFromAPostAndUnfollowedFromTheirProfile() throws Exception {
        post(FEED, "-P1", "author1", "first");
        LenaliActivity main = startMain();
        LenaMessageViewHolder row = row(main, "-P1");
        assertTrue(row.mAuthorToolbar.getMenu().findItem(R.id.action_follow).isVisible());

        row.mAuthorToolbar.getMenu().performIdentifierAction(R.id.action_follow, 0);
        settle();
        assertEquals(true, read("users/" + me + "/following/author1"));
        assertEquals(true, read("followers/author1/" + me));
        assertFalse(row.mAuthorToolbar.getMenu().findItem(R.id.action_follow).isVisible());

        row.mIconView.performClick();
        LenaPeopleDetailsActivity profile = Robolectric.buildActivity(LenaPeopleDetailsActivity.class,
                Host.nextStarted(app, LenaPeopleDetailsActivity.class)).setup().get();
        settle();
        profile.mLenaPeopleViewHolder.mFollowingIcons.performClick();
        settle();
        assertNull(read("users/" + me + "/following/author1"));
        assertNull(read("followers/author1/" + me));
    }

    @Test
    public void theAuthorsProfileShowsTheirCountsPostsAndVoiceClip() throws Exception {
        Map<String, Object> author = person("author1", "Awa");
        author.put("nameAudioUrl", "https://storage.example/awa/name.m4a");
        ref("people/author1").setValue(author);
        post(FEED, "-P1", "author1", "first");
        post(FEED, "-P2", "author1", "second");
        ref("likes/author1/someone").setValue(true);
        ref("likes/author1/" + me).setValue(true);
        ref("followers/author1/a").setValue(true);
        ref("followers/author1/b").setValue(true);
        ref("followers/author1/c").setValue(true);
        ref("users/author1/following/d").setValue(true);
        ref("viewed/author1/e").setValue(true);
        LenaliActivity main = startMain();

        row(main, "-P1").mIconView.performClick();
        Intent intent = Host.nextStarted(app, LenaPeopleDetailsActivity.class);
        assertEquals("author1", intent.getStringExtra(LenaPeopleDetailsActivity.USER_KEY_EXTRA));
        LenaPeopleDetailsActivity profile = Robolectric.buildActivity(LenaPeopleDetailsActivity.class, intent).setup().get();
        settle();

        ml.lenali.kunko.adapters.LenaPeopleViewHolder holder = profile.mLenaPeopleViewHolder;
        assertEquals("Awa", holder.mMainFrameTitle.getText().toString());
        assertEquals("2", holder.mNumLikesText.getText().toString());
        // the heart is the current user's like
        assertEquals(R.drawable.ic_favorite_black_48dp, shadowOf(holder.mPersonLikeIcon.getDrawable()).getCreatedFromResId());
        assertEquals("3", holder.mNumFollowersText.getText().toString());
        assertEquals("1", holder.mNumFollowingsText.getText().toString());
        assertEquals("2", holder.mNumViewedText.getText().toString());
        assertEquals(true, read("viewed/author1/" + me));
        assertEquals(2, profileFragment(profile).mLenaMessagesListViewHolder.mAdapter.getItemCount());

        holder.mFloatingPlayerFab.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        LenaPlayer player = holder.mLenaFloatingPlayerFab.getLenaPlayer();
        assertEquals("https://storage.example/awa/name.m4a", player.getFilePath());
        assertEquals(LenaPlayer.RUNNING, player.status);
    }

    static LenaPeopleDetailsFragment profileFragment(LenaPeopleDetailsActivity profile) {
        return (LenaPeopleDetailsFragment) profile.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Test
    public void aPostsPhotoOpensFullScreenAndItsVoiceNotePlays() throws Exception {
        Map<String, Object> photoPost = post(FEED, "-P1", "author1", "look");
        photoPost.put("photoStorageUri", "LenaPhoto1.jpg");
        photoPost.put("photoUrl", "https://storage.example/p/LenaPhoto1.jpg");
        photoPost.put("audioStorageUri", "LenaAudio1.m4a");
        photoPost.put("audioUrl", "https://storage.example/p/LenaAudio1.m4a");
        ref("posts/-P1").setValue(photoPost);
        LenaliActivity main = startMain();
        LenaMessageViewHolder row = row(main, "-P1");

        row.mMessagePhotoView.performClick();
        Intent full = Host.nextStarted(app, MyFullScreenActivity.class);
        assertEquals("https://storage.example/p/LenaPhoto1.jpg", full.getStringExtra(MyFullScreenActivity.IMAGE_URL));
        Robolectric.buildActivity(MyFullScreenActivity.class, full).setup();

        row.mAudioPlayerFab.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        LenaPlayer player = row.mLenaAudioPlayerFab.getLenaPlayer();
        assertEquals("https://storage.example/p/LenaAudio1.m4a", player.getFilePath());
        assertEquals(LenaPlayer.RUNNING, player.status);
    }

    @Test
    public void oneDeletesOnlyOnesOwnPost() throws Exception {
        post(FEED, "-Other", "author1", "theirs");
        post(FEED, "-Mine", me, "mine");
        ref("feed/wolof/" + FEED + "/-Mine").setValue(true);
        ref("likes/-Mine/author1").setValue(true);
        LenaliActivity main = startMain();

        LenaMessageViewHolder theirs = row(main, "-Other");
        assertFalse(theirs.mAuthorToolbar.getMenu().findItem(R.id.action_delete).isVisible());
        main.onMessageDelete(theirs.mLenaPerson, "-Other", theirs.mMessage);
        idle();
        assertNull(ShadowDialog.getLatestDialog());

        LenaMessageViewHolder mine = row(main, "-Mine");
        assertTrue(mine.mAuthorToolbar.getMenu().findItem(R.id.action_delete).isVisible());
        mine.mAuthorToolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cancel).performClick();
        settle();
        assertNotNull(read("posts/-Mine"));

        mine.mAuthorToolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        settle();
        assertNull(read("posts/-Mine"));
        assertNull(read("users/" + me + "/posts/-Mine"));
        assertNull(read("feed/" + FEED + "/-Mine"));
        assertNull(read("feed/wolof/" + FEED + "/-Mine"));
        assertNull(read("likes/-Mine"));
        assertNotNull(read("posts/-Other"));
        assertEquals(java.util.Arrays.asList("-Other"), feedKeys(main));
    }

    @Test
    public void theAlertActionReportsThePost() throws Exception {
        post(FEED, "-P1", "author1", "bad words");
        LenaliActivity main = startMain();
        LenaMessageViewHolder row = row(main, "-P1");

        row.mAuthorToolbar.getMenu().performIdentifierAction(R.id.action_alert, 0);
        settle();

        @SuppressWarnings("unchecked")
        Map<String, Object> alerts = (Map<String, Object>) read("alert-notif");
        assertEquals(1, alerts.size());
        @SuppressWarnings("unchecked")
        Map<String, Object> alert = (Map<String, Object>) alerts.values().iterator().next();
        assertEquals("bad words", alert.get("text"));
        assertEquals("-P1", alert.get("context"));
        assertEquals(me, alert.get("uid"));
    }

    @Test
    public void theToolbarsLanguageSettingChangesTheFeed() throws Exception {
        post(FEED, "-All", "author1", "for all");
        post("wolof/" + FEED, "-Wolof", "author1", "wolof");
        startMain();
        // the phone is turned, which builds the screen again
        mainController.recreate();
        settle();
        LenaliActivity main = mainController.get();
        assertEquals(java.util.Arrays.asList("-All"), feedKeys(main));

        shadowOf(main).clickMenuItem(R.id.action_language);
        Intent intent = Host.nextStarted(app, ml.lenali.kunko.user.account.LanguageSelectionActivity.class);
        assertNotNull(intent.getStringExtra("settings"));
        ml.lenali.kunko.user.account.LanguageSelectionActivity settings = Robolectric.buildActivity(
                ml.lenali.kunko.user.account.LanguageSelectionActivity.class, intent).setup().get();
        settle();
        android.widget.Spinner spinner = settings.findViewById(R.id.language_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if ("wolof".equalsIgnoreCase(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
            }
        }
        settle();

        assertEquals("wolof", LenaliUserPreference.getInstance().get("lena_local_language"));
        assertEquals(java.util.Arrays.asList("-Wolof"), feedKeys(main));
        assertTrue(main.getSupportActionBar().getTitle().toString().endsWith("wolof"));
    }

    @Test
    public void connectivityChangesReachTheMainScreen() throws Exception {
        LenaliActivity main = startMain();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle();
        assertTrue(main.mSnackbar != null && main.mSnackbar.isShown());

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        idle();
        assertFalse(main.mSnackbar.isShown());
    }

    // ---- the rules the jobs rest on

    @Test
    public void theFeedKeyFollowsTheLocalLanguage() throws Exception {
        String[] languages = {"bambara", "soninke", "sonrai", "peulh", "wolof", "moore", "francais"};
        post(FEED, "-All", "author1", "for all");
        for (String language : languages) {
            post(language + "/" + FEED, "-" + language, "author1", language);
        }
        LenaliActivity main = startMain();
        LenaliUserPreference pref = LenaliUserPreference.getInstance();

        for (String language : languages) {
            pref.save("lena_local_language", language);
            main.refreshAdapters();
            settle();
            assertEquals(language, java.util.Arrays.asList("-" + language), feedKeys(main));
        }
        for (String language : new String[]{"tout", "anglais"}) {
            pref.save("lena_local_language", language);
            main.refreshAdapters();
            settle();
            assertEquals(language, java.util.Arrays.asList("-All"), feedKeys(main));
        }
    }

    @Test
    public void likesAndFollowsToggleAndNobodyFollowsThemselves() throws Exception {
        LenaliActivity main = startMain();
        LenaPerson author = new LenaPerson("author1", "awa");

        main.onMessageLike(author, "-P1");
        settle();
        main.onMessageLike(author, "-P1");
        settle();
        assertNull(read("likes/-P1"));
        main.onPersonLike(author);
        settle();
        assertEquals(true, read("likes/author1/" + me));

        main.followUnFollowUser("author1", null);
        settle();
        assertEquals(true, read("followers/author1/" + me));
        main.followUnFollowUser("author1", null);
        settle();
        assertNull(read("followers/author1"));
        assertNull(read("users/" + me + "/following"));

        main.followUnFollowUser(me, null);
        settle();
        assertNull(read("followers/" + me));
        assertNull(read("users/" + me + "/following"));
    }
}
