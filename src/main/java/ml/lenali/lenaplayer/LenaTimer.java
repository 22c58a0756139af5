/*
 * Builds Android CountDownTimers that tick every 200 ms and turn the remaining time into a percent
 * and a formatted string, either counting down from the full duration or counting up from zero.
 * One factory only reports each tick to a listener. The other also writes a text view and a
 * progress bar itself, and sets their start and end states. Both return null for a duration of 0
 * or less, so callers must handle a missing timer. The static formatters turn milliseconds into
 * clock strings for these ticks and for callers.
 */
package ml.lenali.lenaplayer;

import android.os.CountDownTimer;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;

public class LenaTimer {

    /**
     * Listener for the first factory, which leaves every view update to it, including the final
     * state in onTimerFinished.
     */
    public interface LenaTimerFullListener {

        public void onTick(CountDownTimer countDownTimer, long l, boolean down, int progress, String duration);

        public void onTimerFinished();
    }

    /**
     * Listener for the view-updating factory; it receives the same values after the views have
     * already been set.
     */
    public interface LenaTimerListener {

        public void onTick(CountDownTimer countDownTimer, long l, boolean down, int progress, String duration);

        public void onTimerFinished();
    }

    /**
     * Returns a timer that has not been started; the caller must start it.
     */
    public static CountDownTimer createTimer(final int duration_ms, final boolean down, final LenaTimer.LenaTimerFullListener lenaTimerFullListener) {
        if (duration_ms <= 0) {
            return null;
        }
        CountDownTimer countDownTimer = new CountDownTimer(duration_ms, 200) {
            @Override
            public void onTick(long l) {
                if (down) {
                    if (lenaTimerFullListener != null) {
                        // Progress is the remaining share. For example, 10000 ms with l = 7500
                        // gives 75 and the text 00:07.
                        lenaTimerFullListener.onTick(this, l, down, (int) (100 * l) / duration_ms, LenaTimer.msToStringWithMin(l));
                    }
                } else {
                    if (lenaTimerFullListener != null) {
                        // Progress is the elapsed share and the text is the elapsed time. For
                        // example, 10000 ms with l = 7500 gives 2500 elapsed, progress 25 and the
                        // text 00:02.
                        lenaTimerFullListener.onTick(this, l, down, (int) (100 * (duration_ms - l)) / duration_ms, LenaTimer.msToStringWithMin(duration_ms - l));
                    }
                }
            }

            @Override
            public void onFinish() {
                // No final tick is sent, so a listener that wants a full bar or the end time must
                // set it here.
                if (lenaTimerFullListener != null) {
                    lenaTimerFullListener.onTimerFinished();
                }
            }
        };
        return countDownTimer;
    }

    public static CountDownTimer createTimer(final int duration_ms, final AppCompatTextView timerText, final ProgressBar progressBar, final boolean down, final LenaTimerListener lenaTimerListener) {
        if (duration_ms <= 0) {
            return null;
        }
        // Before the timer starts, the text shows the full duration and the bar shows 100, in both
        // directions; the ticks then overwrite them.
        if (timerText != null) {
            timerText.setText(LenaTimer.msToStringWithMin(duration_ms));
        }
        if (progressBar != null) {
            progressBar.setProgress(100);
        }
        CountDownTimer countDownTimer = new CountDownTimer(duration_ms, 200) {
            @Override
            public void onTick(long l) {
                if (down) {
                    if (timerText != null) {
                        timerText.setText(LenaTimer.msToStringWithMin(l));
                    }
                    int progress = (int) (100 * l) / duration_ms;
                    if (progressBar != null) {
                        progressBar.setProgress(progress);
                    }
                    if (lenaTimerListener != null) {
                        lenaTimerListener.onTick(this, l, down, progress, LenaTimer.msToStringWithMin(l));
                    }
                } else {
                    if (timerText != null) {
                        timerText.setText(LenaTimer.msToStringWithMin(duration_ms - l));
                    }
                    int progress = (int) (100 * (duration_ms - l)) / duration_ms;
                    if (progressBar != null) {
                        progressBar.setProgress(progress);
                    }
                    if (lenaTimerListener != null) {
                        lenaTimerListener.onTick(this, l, down, progress, LenaTimer.msToStringWithMin(duration_ms - l));
                    }
                }
            }

            @Override
            public void onFinish() {
                // Pins the end state because the last tick comes before the time is fully used: 0
                // and 00:00 when counting down, 100 and the full duration when counting up.
                if (down) {
                    if (timerText != null) {
                        timerText.setText(LenaTimer.msToStringWithMin(0));
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                } else {
                    if (timerText != null) {
                        timerText.setText(LenaTimer.msToStringWithMin(duration_ms));
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(100);
                    }
                }
                if (lenaTimerListener != null) {
                    lenaTimerListener.onTimerFinished();
                }
            }

        };
        return countDownTimer;
    }

    public static int timeRoundedToSeconds(double ms) {
        // Rounds up to whole seconds: 1500 gives 2, 2000 gives 2 and 1 gives 1.
        return (int) Math.ceil(ms / 1000.0d);
    }

    /**
     * Drops any part below a second. Minutes are zero-padded only after an hour. Below an hour
     * they are unpadded and disappear at zero: 3725000 gives 1:02:05, 65000 gives 1:05 and 5000
     * gives :05.
     */
    public static String msToString(long ms) {
        String minutesAsString = "";
        String secondsAsString = "";

        long secondsCount = ms / 1000;

        long hours = secondsCount / 3600;
        // Minutes wrap at 60 because the hours hold the rest.
        long minutes = (secondsCount / 60) % 60;
        long seconds = secondsCount % 60;

        if (minutes == 0) {
            minutesAsString = "00";
        } else if (minutes < 10) {
            minutesAsString = "0" + minutes;
        } else {
            minutesAsString = "" + minutes;
        }
        if (seconds == 0) {
            secondsAsString = "00";
        } else if (seconds < 10) {
            secondsAsString = "0" + seconds;
        } else {
            secondsAsString = "" + seconds;
        }

        if (hours > 0) {
            return hours + ":" + minutesAsString + ":" + secondsAsString;
        } else if (minutes > 0) {
            return minutes + ":" + secondsAsString;
        } else {
            return ":" + secondsAsString;
        }
    }

    public static String msToStringWithMin(long ms) {
        // Zero or negative gives 00:00. Minutes always have two digits, and hours appear only from
        // one hour up: 65000 gives 01:05 and 3725000 gives 1:02:05. Anything under a second also
        // gives 00:00, since seconds are truncated.
        if (ms <= 0) {
            return "00:00";
        }
        String minutesAsString = "";
        String secondsAsString = "";

        long secondsCount = ms / 1000;

        long hours = secondsCount / 3600;
        long minutes = (secondsCount / 60) % 60;
        long seconds = secondsCount % 60;

        if (minutes == 0) {
            minutesAsString = "00";
        } else if (minutes < 10) {
            minutesAsString = "0" + minutes;
        } else {
            minutesAsString = "" + minutes;
        }
        if (seconds == 0) {
            secondsAsString = "00";
        } else if (seconds < 10) {
            secondsAsString = "0" + seconds;
        } else {
            secondsAsString = "" + seconds;
        }

        if (hours > 0) {
            return hours + ":" + minutesAsString + ":" + secondsAsString;
        } else {
            return minutesAsString + ":" + secondsAsString;
        }
    }
}
