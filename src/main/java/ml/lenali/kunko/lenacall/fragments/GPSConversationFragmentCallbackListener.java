package ml.lenali.kunko.lenacall.fragments;

import ml.lenali.kunko.lenacall.activities.GPSCallActivity;

/**
 * Implemented by the activity hosting a GPSBaseConversationFragment: the fragment registers for
 * the call's state and the audio route, and hands the mic, speaker and hang-up buttons to it.
 */
public interface GPSConversationFragmentCallbackListener {

    void addCurrentCallStateCallback(GPSCallActivity.CurrentCallStateCallback currentCallStateCallback);

    void removeCurrentCallStateCallback(GPSCallActivity.CurrentCallStateCallback currentCallStateCallback);

    void addOnChangeDynamicToggle(GPSCallActivity.OnChangeDynamicToggle onChangeDynamicCallback);

    void removeOnChangeDynamicToggle(GPSCallActivity.OnChangeDynamicToggle onChangeDynamicCallback);

    void onSetAudioEnabled(boolean isAudioEnabled);

    void onSwitchAudio();

    void onHangUpCurrentSession();
}
