/*
 * A post message: each constructor fixes the message type to MessageType.POST's ordinal and passes
 * its other arguments to LenaMessage's matching constructor.
 */
package ml.lenali.kunko.models;

public class LenaPost extends LenaMessage {

    public LenaPost() {
    }

    public LenaPost(String key, String uid, Object timestamp) {
        super(key, uid, MessageType.POST.ordinal(), timestamp);
    }

    public LenaPost(String key, String uid, String photoUrl, String photoStorageUri, String thumbnailUrl, String thumbnailStorageUri, Object timestamp) {
        super(key, uid, MessageType.POST.ordinal(), photoUrl, photoStorageUri, thumbnailUrl, thumbnailStorageUri, timestamp);
    }

    public LenaPost(String key, String uid, String audioUrl, String audioStorageUri, Object timestamp) {
        super(key, uid, MessageType.POST.ordinal(), audioUrl, audioStorageUri, timestamp);
    }

    /**
     * Text variant: a String fourth argument picks this overload, while (key, uid, timestamp)
     * takes the three-argument one.
     */
    public LenaPost(String key, String uid, String text, Object timestamp) {
        super(key, uid, MessageType.POST.ordinal(), text, timestamp);
    }
}
