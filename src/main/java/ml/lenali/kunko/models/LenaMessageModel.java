/*
 * A list-ready message record: SortedListAdapter matches two instances by key and compares their
 * content by sender and text. Type, status, content kind and file kind are stored as ints that
 * hold ordinals of the nested enums. Each typed constructor fills one media group, nulls the rest,
 * marks the content kind and sets the status to SENDING. Getters and setters expose every field,
 * with no checks.
 */
package ml.lenali.kunko.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.wrdlbrnft.sortedlistadapter.SortedListAdapter;

public class LenaMessageModel implements SortedListAdapter.ViewModel {
    /**
     * Identity for isSameModelAs, compared ignoring case; a null key never matches any model,
     * including itself.
     */
    protected String key;
    protected String username;
    protected String uid;
    /**
     * Any value is stored as given; nothing here reads or orders by it.
     */
    protected Object timestamp;
    /**
     * MessageType ordinal, set from the constructor argument; for example, POST is stored as 2.
     */
    protected int type;
    /**
     * MessageStatus ordinal; every constructor with arguments starts it at SENDING, which is 1.
     */
    protected int status;
    /**
     * Stays 0 until setViewed is called.
     */
    protected long viewed;
    protected String photoUrl;
    protected String photoStorageUri;
    protected String thumbnailStorageUri;
    protected String thumbnailUrl;
    protected String videoUrl;
    protected String videoStorageUri;
    protected String lenaTubeUrl;
    protected String lenaTubeThumbnailUrl;
    protected String versionCode;
    protected String text;
    protected String audioUrl;
    protected String audioStorageUri;
    /**
     * MessageContent ordinal: COMBO (5) for the plain constructor, and PHOTO_ONLY, AUDIO_ONLY or
     * TEXT_ONLY for the typed constructors.
     */
    protected int content;
    protected String context;
    protected String fileUrl;
    protected String fileStorageUri;
    /**
     * FileContentType ordinal; every constructor with arguments sets UNKNOWN, which is 0.
     */
    protected int fileType;

    /**
     * Stored by ordinal in type, so reordering or inserting constants changes what every stored
     * int means.
     */
    public enum MessageType {
        CHAT,
        GROUP_CHAT,
        POST,
        COMMENT,
        CALL_NOTIFICATION,
        CHAT_NOTIFICATION,
        NEW_CONTACT_NOTIFICATION,
        SHOPPING,
        JOB,
        MONEY,
        ALERT_NOTIFICATION
    }

    /**
     * Stored by ordinal in content; the order of constants must stay fixed, as for MessageType.
     */
    public enum MessageContent {
        AUDIO_ONLY,
        PHOTO_ONLY,
        VIDEO_ONLY,
        TEXT_ONLY,
        FILE_ONLY,
        COMBO
    }

    /**
     * Stored by ordinal in fileType; UNKNOWN must stay first to keep the constructor default 0.
     */
    public enum FileContentType {
        UNKNOWN,
        JPEG,
        PNG,
        GIF,
        THREE_GPP,
        MPG_AUDIO,
        MP3,
        WMA,
        WAV,
        MPG_VIDEO,
        PDF,
        DOC,
        XLS,
        PPT,
        TXT
    }

    /**
     * Stored by ordinal in status; the list runs NOT_SENT (0) through VIEWED (4).
     */
    public enum MessageStatus {
        NOT_SENT,
        SENDING,
        SENT,
        DELIVERED,
        VIEWED
    }

    /**
     * Leaves every field at its Java default, so the int fields read 0: type CHAT, status
     * NOT_SENT, content AUDIO_ONLY, fileType UNKNOWN. This differs from the other constructors,
     * which set SENDING and a content kind.
     */
    public LenaMessageModel() {
    }

    /**
     * True only when the other object is a LenaMessageModel and both keys are non-null and equal
     * ignoring case. For example, "AbC" matches "abc", but a null key on either side gives false.
     */
    @Override
    public <T> boolean isSameModelAs(T model) {
        if (model instanceof LenaMessageModel) {
            final String otherMessageKey = ((LenaMessageModel) model).key;
            if (otherMessageKey != null && this.key != null) {
                return otherMessageKey.equalsIgnoreCase(this.key);
            }
        }
        return false;
    }

    /**
     * Checks sender fields first, then text, and ignores media, status, timestamp and type. A
     * change to photoUrl alone therefore still counts as the same content.
     */
    @Override
    public <T> boolean isContentTheSameAs(T content) {
        boolean cond = false;
        if (content instanceof LenaMessageModel) {
            LenaMessageModel lenaMessage = (LenaMessageModel) content;
            // && binds tighter than ||, so either a uid mismatch or a username mismatch fails the
            // check. A null on either side skips that field: uid null vs "u1" does not fail.
            if (this.uid != null && lenaMessage.uid != null && !this.uid.equalsIgnoreCase(lenaMessage.uid)
                    || (this.username != null && lenaMessage.username != null && !this.username.equalsIgnoreCase(lenaMessage.username))) {
                return false;
            }
            // Text is compared case-sensitively, unlike key, uid and username; null equals only
            // null. For example, "Hi" vs "hi" gives false.
            cond = this.text != null ? this.text.equals(lenaMessage.text) : lenaMessage.text == null;
        }
        return cond;
    }

    /**
     * Message with no media fields set, so content is marked COMBO. A call with a String as the
     * fourth argument and no fifth still resolves here, as the timestamp.
     */
    public LenaMessageModel(String key, String uid, int type, Object timestamp) {
        this.key               = key;
        this.username          = null;
        this.uid               = uid;
        this.timestamp         = timestamp;
        this.type              = type;
        this.status            = MessageStatus.SENDING.ordinal();
        this.viewed            = 0;
        this.photoUrl          = null;
        this.photoStorageUri   = null;
        this.thumbnailStorageUri = null;
        this.thumbnailUrl      = null;
        this.videoUrl          = null;
        this.videoStorageUri   = null;
        this.lenaTubeUrl       = null;
        this.lenaTubeThumbnailUrl = null;
        this.text              = null;
        this.audioUrl          = null;
        this.audioStorageUri   = null;
        this.content           = MessageContent.COMBO.ordinal();
        this.versionCode       = null;
        this.context           = null;
        this.fileUrl           = null;
        this.fileStorageUri    = null;
        this.fileType           = FileContentType.UNKNOWN.ordinal();
    }

    /**
     * Photo message: takes both the photo and the thumbnail pairs and marks content PHOTO_ONLY.
     * With four Strings after type, it cannot clash with the audio or text overloads.
     */
    public LenaMessageModel(String key, String uid, int type, String photoUrl, String photoStorageUri, String thumbnailUrl, String thumbnailStorageUri, Object timestamp) {
        this.key               = key;
        this.username          = null;
        this.uid               = uid;
        this.timestamp         = timestamp;
        this.type              = type;
        this.status            = MessageStatus.SENDING.ordinal();
        this.viewed            = 0;
        this.photoUrl          = photoUrl;
        this.photoStorageUri   = photoStorageUri;
        this.thumbnailStorageUri = thumbnailStorageUri;
        this.thumbnailUrl      = thumbnailUrl;
        this.videoUrl          = null;
        this.videoStorageUri   = null;
        this.lenaTubeUrl       = null;
        this.lenaTubeThumbnailUrl = null;
        this.text              = null;
        this.audioUrl          = null;
        this.audioStorageUri   = null;
        this.content           = MessageContent.PHOTO_ONLY.ordinal();
        this.versionCode       = null;
        this.context           = null;
        this.fileUrl           = null;
        this.fileStorageUri    = null;
        this.fileType           = FileContentType.UNKNOWN.ordinal();
    }

    /**
     * Audio message: takes two Strings (URL, then storage URI) before the timestamp and marks
     * content AUDIO_ONLY.
     */
    public LenaMessageModel(String key, String uid, int type, String audioUrl, String audioStorageUri, Object timestamp) {
        this.key               = key;
        this.username          = null;
        this.uid               = uid;
        this.timestamp         = timestamp;
        this.type              = type;
        this.status            = MessageStatus.SENDING.ordinal();
        this.viewed            = 0;
        this.photoUrl          = null;
        this.photoStorageUri   = null;
        this.thumbnailStorageUri = null;
        this.thumbnailUrl      = null;
        this.videoUrl          = null;
        this.videoStorageUri   = null;
        this.lenaTubeUrl       = null;
        this.lenaTubeThumbnailUrl = null;
        this.text              = null;
        this.audioUrl          = audioUrl;
        this.audioStorageUri   = audioStorageUri;
        this.content           = MessageContent.AUDIO_ONLY.ordinal();
        this.versionCode       = null;
        this.context           = null;
        this.fileUrl           = null;
        this.fileStorageUri    = null;
        this.fileType           = FileContentType.UNKNOWN.ordinal();
    }

    /**
     * Text message: takes a single String before the timestamp and marks content TEXT_ONLY; this
     * text is what isContentTheSameAs compares.
     */
    public LenaMessageModel(String key, String uid, int type, String text, Object timestamp) {
        this.key               = key;
        this.username          = null;
        this.uid               = uid;
        this.timestamp         = timestamp;
        this.type              = type;
        this.status            = MessageStatus.SENDING.ordinal();
        this.viewed            = 0;
        this.photoUrl          = null;
        this.photoStorageUri   = null;
        this.thumbnailStorageUri = null;
        this.thumbnailUrl      = null;
        this.videoUrl          = null;
        this.videoStorageUri   = null;
        this.lenaTubeUrl       = null;
        this.lenaTubeThumbnailUrl = null;
        this.versionCode       = null;
        this.text              = text;
        this.audioUrl          = null;
        this.audioStorageUri   = null;
        this.content           = MessageContent.TEXT_ONLY.ordinal();
        this.context           = null;
        this.fileUrl           = null;
        this.fileStorageUri    = null;
        this.fileType           = FileContentType.UNKNOWN.ordinal();
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getPhotoStorageUri() {
        return photoStorageUri;
    }

    public void setPhotoStorageUri(String photoStorageUri) {
        this.photoStorageUri = photoStorageUri;
    }

    /**
     * Jackson reads this getter under the name thumbnailUrl, the same name its bean naming would
     * give anyway.
     */
    @JsonProperty("thumbnailUrl")
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getThumbnailStorageUri() {
        return thumbnailStorageUri;
    }

    public void setThumbnailStorageUri(String thumbnailStorageUri) {
        this.thumbnailStorageUri = thumbnailStorageUri;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoStorageUri() {
        return videoStorageUri;
    }

    public void setVideoStorageUri(String videoStorageUri) {
        this.videoStorageUri = videoStorageUri;
    }

    public String getLenaTubeUrl() {
        return lenaTubeUrl;
    }

    public void setLenaTubeUrl(String lenaTubeUrl) {
        this.lenaTubeUrl = lenaTubeUrl;
    }

    public String getLenaTubeThumbnailUrl() {
        return lenaTubeThumbnailUrl;
    }

    public void setLenaTubeThumbnailUrl(String lenaTubeThumbnailUrl) {
        this.lenaTubeThumbnailUrl = lenaTubeThumbnailUrl;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Object timestamp) {
        this.timestamp = timestamp;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Takes a raw int with no range check, so values outside the MessageStatus ordinals 0..4 are
     * stored as given.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public long getViewed() {
        return viewed;
    }

    public void setViewed(long viewed) {
        this.viewed = viewed;
    }

    public int getType() {
        return type;
    }

    /**
     * Takes a raw int, not checked against the MessageType ordinals.
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getAudioStorageUri() {
        return audioStorageUri;
    }

    public void setAudioStorageUri(String audioStorageUri) {
        this.audioStorageUri = audioStorageUri;
    }

    public int getContent() {
        return content;
    }

    /**
     * Takes a raw int, not checked against MessageContent or the media fields actually set.
     */
    public void setContent(int content) {
        this.content = content;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileStorageUri() {
        return fileStorageUri;
    }

    public void setFileStorageUri(String fileStorageUri) {
        this.fileStorageUri = fileStorageUri;
    }

    public int getFileType() {
        return fileType;
    }

    /**
     * Takes a raw int, not checked against the FileContentType ordinals.
     */
    public void setFileType(int fileType) {
        this.fileType = fileType;
    }
}
