/*
 * Shows one video in an embedded YouTube player. onCreate inflates the layout, asks the player
 * view to initialize with this activity as listener, and copies the intent extras into fields
 * inherited from YouTubeFailureRecoveryActivity. The player library then calls
 * onInitializationSuccess, which loads the video named by mContextKey and sets the fullscreen
 * behaviour. Failure and retry are handled by the parent class, which reaches the same view
 * through getYouTubePlayerProvider.
 */
package ml.lenali.kunko.lenatube;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import ml.lenali.kunko.R;
import ml.lenali.kunko.services.CallService;

/**
 * Activity that plays the video given by the "context_key" extra in a YouTube player view.
 */
public class LenaTubePlayerViewActivity extends YouTubeFailureRecoveryActivity {

    public static final String KEY_LAST_ORIENTATION = "last_orientation";

    private int mLastOrientation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the player layout.
        setContentView(R.layout.lenatube_playerview);

        YouTubePlayerView youTubeView =
                (YouTubePlayerView) findViewById(R.id.youtube_view);

        // Initialize the YouTube player view with the developer key
        youTubeView.initialize(CallService.sLenaTubeKey, this);
        // Retrieve the extras
        mUseKey = getIntent().getStringExtra("user_key");
        mUserId = getIntent().getStringExtra("user_id");
        mContextKey = getIntent().getStringExtra("context_key");

        // A missing "force_portrait" extra reads as false, giving the rotating player with a
        // fullscreen button.
        mForcePortrait = getIntent().getBooleanExtra("force_portrait", false);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer player, boolean wasRestored) {
        // wasRestored is true when the player brings back its own earlier state, so the video is
        // loaded and the controls set only on a fresh start; without a "context_key" extra nothing
        // is loaded.
        if (!wasRestored && mContextKey != null) {
            player.loadVideo(mContextKey);
            // Has the framework rebuild the options menu once the video is queued.
            invalidateOptionsMenu();

            // Forced portrait opens fullscreen at once, lets the library manage only the system UI
            // and not the orientation, and hides the button so the user cannot leave fullscreen;
            // otherwise the library may rotate the screen for fullscreen and the button stays
            // visible.
            if (mForcePortrait) {
                player.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);
                player.setFullscreen(true);
                player.setShowFullscreenButton(false);
            } else {
                player.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION);
                player.setShowFullscreenButton(true);
            }
        }
    }

    /**
     * Looks the view up by id each time; the parent calls this to re-initialize the player after a
     * recovery dialog.
     */
    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

}
