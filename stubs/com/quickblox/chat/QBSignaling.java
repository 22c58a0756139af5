// Stand-in for QuickBlox's QBSignaling (the real library is not served here): a signalling
// channel of the chat with one other user.
package com.quickblox.chat;

public interface QBSignaling {
    Integer getParticipant();

    void close();
}
