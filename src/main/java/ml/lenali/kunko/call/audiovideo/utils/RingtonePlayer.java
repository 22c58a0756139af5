package ml.lenali.kunko.call.audiovideo.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Plays the phone's default ringtone, or a raw resource, until stop(). The sound is opened on each
 * play, so a stopped player can play again. A sound that cannot be opened plays nothing.
 */
public class RingtonePlayer {

    private final Context mContext;
    private final Uri mUri;
    private final int mResId;
    private MediaPlayer mMediaPlayer;

    public RingtonePlayer(Context context) {
        mContext = context.getApplicationContext();
        mUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        mResId = 0;
    }

    public RingtonePlayer(Context context, int resId) {
        mContext = context.getApplicationContext();
        mUri = null;
        mResId = resId;
    }

    public void play(boolean looping) {
        if (mMediaPlayer != null)
            return;
        // MediaPlayer.create answers null when the sound cannot be opened.
        mMediaPlayer = (mUri != null) ? MediaPlayer.create(mContext, mUri) : MediaPlayer.create(mContext, mResId);
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(looping);
            mMediaPlayer.start();
        }
    }

    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
