/*
 * Handles YouTube player start-up failures for subclasses. A failure the user can fix opens the
 * library's recovery dialog, and the result of that dialog starts a fresh initialize on the
 * provider the subclass returns. Any other failure shows a long toast. The protected fields hold
 * intent values that a subclass fills in and reads.
 */
package ml.lenali.kunko.lenatube;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

import ml.lenali.kunko.R;
import ml.lenali.kunko.services.CallService;

public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements
        YouTubePlayer.OnInitializedListener {

    /**
     * Request code given to the recovery dialog and matched in onActivityResult.
     */
    private static final int RECOVERY_DIALOG_REQUEST = 1;

    protected String mUseKey;
    protected String mUserId;
    protected String mContextKey;

    protected boolean mForcePortrait;

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult errorReason) {

        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else {
            // The error_youtube_player resource is used as a format pattern whose placeholder
            // receives the failure's toString.
            String errorMessage = String.format(getString(R.string.error_youtube_player),
                    errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not examined, so any outcome of the dialog leads to another initialize; a
        // repeated failure comes back through onInitializationFailure.
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            // Retry initialization if user performed a recovery action
            getYouTubePlayerProvider().initialize(CallService.sLenaTubeKey, this);
        }
    }

    /**
     * Subclasses return the player view or fragment to re-initialize, with the same key used at
     * start.
     */
    protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();

}
