// Stand-in for QuickBlox's QBVideoChatWebRTCSignalingManager (the real library is not served
// here): opens one call signalling channel per other user and tells its listeners.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QBVideoChatWebRTCSignalingManager {
    private final List<QBVideoChatSignalingManagerListener> mListeners = new ArrayList<>();
    private final Map<Integer, QBWebRTCSignaling> mSignalings = new HashMap<>();

    public void addSignalingManagerListener(QBVideoChatSignalingManagerListener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeSignalingManagerListener(QBVideoChatSignalingManagerListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Stand-in: the channel with the participant, opened (and announced to the listeners) when
     * there is none yet.
     */
    public QBWebRTCSignaling obtainSignaling(Integer participant, boolean createdLocally) {
        QBWebRTCSignaling signaling = mSignalings.get(participant);
        if (signaling == null) {
            signaling = new QBWebRTCSignaling(this, participant);
            mSignalings.put(participant, signaling);
            for (QBVideoChatSignalingManagerListener listener : new ArrayList<>(mListeners))
                listener.signalingCreated(signaling, createdLocally);
        }
        return signaling;
    }

    void remove(QBWebRTCSignaling signaling) {
        mSignalings.remove(signaling.getParticipant());
    }

    void closeAll() {
        for (QBWebRTCSignaling signaling : new ArrayList<>(mSignalings.values()))
            signaling.close();
        mListeners.clear();
    }
}
