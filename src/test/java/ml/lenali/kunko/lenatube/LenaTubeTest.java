package ml.lenali.kunko.lenatube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import com.google.android.youtube.player.YouTubePlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.Host;
import ml.lenali.kunko.LenaliSplashActivity;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.R;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.services.CallService;
import ml.lenali.kunko.user.LenaliUserPreference;

/**
 * LenaTube: a feed post holding a YouTube link plays that video in LenaTubePlayerViewActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LenaTubeTest {

    private static final String VIDEO_ID = "dQw4w9WgXcQ";

    private Application mApp;
    private final List<String> mImagesServed = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Host.setUpCleanPhone(mApp);
        CallService.sLenaTubeKey = null;
        serveImages();
    }

    @Test
    public void linkPostedInFeedPlaysItsVideo() throws Exception {
        signUp("+22370000001");
        FirebaseUtil.getBaseRef().child("keys").child("google").child("android").setValue("lenatube-key");

        Activity lenali = startFromSplash();
        EditText text = lenali.findViewById(R.id.input_text);
        text.setText("Regardez https://www.youtube.com/watch?v=" + VIDEO_ID + "&t=10 et partagez");
        lenali.findViewById(R.id.input_mic_fab).performClick();
        idle();

        Map<?, ?> posts = (Map<?, ?>) Host.read("posts");
        assertEquals(1, posts.size());
        assertEquals(VIDEO_ID, ((Map<?, ?>) posts.values().iterator().next()).get("lenaTubeUrl"));

        ImageView thumbnail = (ImageView) find(lenali.getWindow().getDecorView(), R.id.lenatube_thumbnail_icon);
        assertEquals(View.VISIBLE, ((View) thumbnail.getParent().getParent()).getVisibility());
        for (int wait = 0; wait < 20 && !(thumbnail.getDrawable() instanceof BitmapDrawable); wait++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(mImagesServed.contains("http://img.youtube.com/vi/" + VIDEO_ID + "/mqdefault.jpg"));
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
        ((ViewGroup) thumbnail.getParent()).findViewById(R.id.lenatube_player_icon).performClick();

        Intent play = nextStarted(LenaTubePlayerViewActivity.class);
        assertEquals(VIDEO_ID, play.getStringExtra("context_key"));
        Activity player = Robolectric.buildActivity(LenaTubePlayerViewActivity.class, play).setup().get();
        idle();
        YouTubePlayerView view = player.findViewById(R.id.youtube_view);
        assertEquals(VIDEO_ID, view.getPlayer().getVideoId());
    }

    @Test
    public void playerWithoutKeyToldAndPlaysNothing() throws Exception {
        Intent play = new Intent(mApp, LenaTubePlayerViewActivity.class).putExtra("context_key", VIDEO_ID);
        Activity player = Robolectric.buildActivity(LenaTubePlayerViewActivity.class, play).setup().get();
        idle();

        assertEquals(mApp.getString(R.string.error_youtube_player, "INVALID_DEVELOPER_KEY"),
                ShadowToast.getTextOfLatestToast());
        assertNull(((YouTubePlayerView) player.findViewById(R.id.youtube_view)).getPlayer());
    }

    @Test
    public void eachLinkFormGivesItsVideoId() {
        assertEquals(VIDEO_ID, LenaliUtils.extractVideoIdFromUrl("https://www.youtube.com/watch?v=" + VIDEO_ID + "&t=10"));
        assertEquals(VIDEO_ID, LenaliUtils.extractVideoIdFromUrl("https://m.youtube.com/watch?feature=share&v=" + VIDEO_ID));
        assertEquals(VIDEO_ID, LenaliUtils.extractVideoIdFromUrl("http://www.youtube.com/embed/" + VIDEO_ID + "?autoplay=1"));
        assertEquals(VIDEO_ID, LenaliUtils.extractVideoIdFromUrl("https://youtu.be/" + VIDEO_ID + "?t=5"));
        assertEquals("a_B-9c_D-0e", LenaliUtils.extractVideoIdFromUrl("youtu.be/a_B-9c_D-0e"));
    }

    /**
     * A user who has signed up on this phone: signed in through Auth, their people/ and users/
     * entries, and the preferences the sign-up leaves.
     */
    private void signUp(String phoneNumber) throws Exception {
        String uid = Host.signIn(phoneNumber);
        String username = phoneNumber.substring(1);

        LenaPerson me = new LenaPerson(uid, username);
        me.setId("1001");
        me.setName("Awa");
        me.setProfession("Teacher");
        me.setCity("Bamako");
        me.setLanguage("tout");
        me.setProfileCreatedAt(System.currentTimeMillis());
        me.setProfileUpdatedAt(System.currentTimeMillis());
        me.setChatEnabled(true);
        me.setCallEnabled(true);
        me.setPagePublic(true);
        me.setAudioEnabled(true);
        me.setLenaUser(true);
        Host.signedUp(me);
        LenaliUserPreference preference = LenaliUserPreference.getInstance();
        preference.setUsername(username);
        preference.save("lena_face_profile_uploaded", true);
        preference.save("lena_face_signed_in", true);
        preference.save("lena_face_logged_in", true);
        preference.save("lena_local_language", "tout");
    }

    /**
     * The image servers: every picture the app loads through Glide is a small PNG, and its
     * address is noted.
     */
    private void serveImages() {
        final byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=", Base64.DEFAULT);
        Glide.get(mApp).getRegistry().replace(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory factory) {
                return new ModelLoader<GlideUrl, InputStream>() {
                    @Override
                    public LoadData<InputStream> buildLoadData(final GlideUrl url, int width, int height, Options options) {
                        return new LoadData<>(url, new DataFetcher<InputStream>() {
                            @Override
                            public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
                                mImagesServed.add(url.toStringUrl());
                                callback.onDataReady(new ByteArrayInputStream(png));
                            }

                            @Override
                            public void cleanup() {
                            }

                            @Override
                            public void cancel() {
                            }

                            @Override
                            public Class<InputStream> getDataClass() {
                                return InputStream.class;
                            }

                            @Override
                            public DataSource getDataSource() {
                                return DataSource.REMOTE;
                            }
                        });
                    }

                    @Override
                    public boolean handles(GlideUrl url) {
                        return true;
                    }
                };
            }

            @Override
            public void teardown() {
            }
        });
    }

    /** Starts the app from its launcher screen and runs what it starts, up to the main screen. */
    private Activity startFromSplash() {
        Activity splash = Robolectric.buildActivity(LenaliSplashActivity.class).setup().get();
        Host.allowRequestedPermissions(mApp, splash);
        Intent service = shadowOf(mApp).getNextStartedService();
        assertNotNull(service);
        Robolectric.buildService(CallService.class, service).create().startCommand(0, 1);
        Intent main = nextStarted(ml.lenali.kunko.LenaliActivity.class);
        Activity lenali = Robolectric.buildActivity(ml.lenali.kunko.LenaliActivity.class, main).setup().get();
        idle();
        return lenali;
    }

    private Intent nextStarted(Class<?> screen) {
        Intent intent = Host.nextStarted(mApp, screen);
        assertNotNull(screen.getSimpleName() + " started", intent);
        return intent;
    }

    private static View find(View view, int id) {
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
