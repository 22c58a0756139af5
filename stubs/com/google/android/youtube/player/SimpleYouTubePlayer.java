// Stand-in player for the YouTube Android Player API (the library is not served here): records
// the video asked for and the fullscreen settings; plays nothing.
package com.google.android.youtube.player;

public class SimpleYouTubePlayer implements YouTubePlayer {

    private String mVideoId;
    private int mFullscreenControlFlags;
    private boolean mFullscreen;
    private boolean mShowFullscreenButton = true;

    @Override
    public void loadVideo(String videoId) {
        mVideoId = videoId;
    }

    @Override
    public void setFullscreenControlFlags(int controlFlags) {
        mFullscreenControlFlags = controlFlags;
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
        mFullscreen = fullscreen;
    }

    @Override
    public void setShowFullscreenButton(boolean show) {
        mShowFullscreenButton = show;
    }

    public String getVideoId() {
        return mVideoId;
    }

    public int getFullscreenControlFlags() {
        return mFullscreenControlFlags;
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    public boolean isShowingFullscreenButton() {
        return mShowFullscreenButton;
    }
}
