package ml.lenali.kunko.models;

import java.util.Map;

/**
 * One conversation in a user's chat list: users/<uid>/chats/<chatId>.
 */
public class LenaChat {

    private String key;
    private String peerUid;
    private String detail;
    /**
     * Key of the last message under chats/<chatId>/messages.
     */
    private String lastMessage;
    /**
     * Server timestamp (a Long once read back).
     */
    private Object timestamp;
    /**
     * Unread message keys of this user, each with the time it arrived.
     */
    private Map<String, Object> unread;

    public LenaChat() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPeerUid() {
        return peerUid;
    }

    public void setPeerUid(String peerUid) {
        this.peerUid = peerUid;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Object getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Object timestamp) {
        this.timestamp = timestamp;
    }

    public Map<String, Object> getUnread() {
        return unread;
    }

    public void setUnread(Map<String, Object> unread) {
        this.unread = unread;
    }
}
