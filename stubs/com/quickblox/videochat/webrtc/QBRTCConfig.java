// Stand-in for QuickBlox's QBRTCConfig (the real library is not served here): call settings; a
// call nobody answers within the answer time interval ends.
package com.quickblox.videochat.webrtc;

public class QBRTCConfig {
    private static boolean sDebugEnabled;
    private static long sAnswerTimeInterval = 60;

    public static void setDebugEnabled(boolean enabled) {
        sDebugEnabled = enabled;
    }

    /** In seconds. */
    public static void setAnswerTimeInterval(long seconds) {
        sAnswerTimeInterval = seconds;
    }

    public static long getAnswerTimeInterval() {
        return sAnswerTimeInterval;
    }
}
