package ml.lenali.kunko.call.audiovideo.utils;

import android.content.Context;

import com.quickblox.videochat.webrtc.QBRTCConfig;

/**
 * QuickBlox call settings, applied by CallService before it prepares the RTC client.
 */
public class SettingsUtil {

    /** Seconds a call rings before it counts as not answered. */
    private static final long ANSWER_TIME_INTERVAL = 60;

    public static void configRTCTimers(Context context) {
        QBRTCConfig.setAnswerTimeInterval(ANSWER_TIME_INTERVAL);
    }
}
