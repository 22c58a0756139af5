// Stand-in for QuickBlox's QBVideoChatSignalingManagerListener (the real library is not served
// here): told of each call signalling channel the chat opens with another user.
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBSignaling;

public interface QBVideoChatSignalingManagerListener {
    void signalingCreated(QBSignaling signaling, boolean createdLocally);
}
