// Stand-in for Smack's PingFailedListener (the real library is not served here): told when a
// ping of the chat server fails; see ChatPingAlarmManager.
package org.jivesoftware.smackx.ping;

public interface PingFailedListener {
    void pingFailed();
}
