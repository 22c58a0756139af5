// Stand-in for the YouTube Android Player API's YouTubePlayerView (the library is not served
// here): a plain View; initialize() reports, on the main thread, a SimpleYouTubePlayer when a
// developer key is given and INVALID_DEVELOPER_KEY otherwise.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class YouTubePlayerView extends View implements YouTubePlayer.Provider {

    private SimpleYouTubePlayer mPlayer;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (developerKey != null && !developerKey.isEmpty()) {
                    mPlayer = new SimpleYouTubePlayer();
                    listener.onInitializationSuccess(YouTubePlayerView.this, mPlayer, false);
                } else {
                    listener.onInitializationFailure(YouTubePlayerView.this,
                            YouTubeInitializationResult.INVALID_DEVELOPER_KEY);
                }
            }
        });
    }

    /**
     * The player the last successful initialize gave, or null.
     */
    public SimpleYouTubePlayer getPlayer() {
        return mPlayer;
    }
}
