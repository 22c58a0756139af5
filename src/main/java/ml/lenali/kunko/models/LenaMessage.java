/*
 * Data holder for one message of any kind. Four constructors pre-fill a base message, a photo, an
 * audio or a text message; each starts with status SENDING, call status NOT_CALL and viewed 0, and
 * sets the fields it does not receive to null. Type, status, call status, content and file type
 * are stored as ints holding enum ordinals, so the order of constants in the nested enums is part
 * of the stored data: reordering or inserting a constant changes what existing numbers mean. The
 * four timestamps are typed Object, so the class accepts any value there and readers must check
 * the type.
 */
package ml.lenali.kunko.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Lena message model class for Kunko
 */

public class LenaMessage {


    /**
     * Fields are protected, so subclasses can read and write them without the setters.
     */
    protected String uid;

    protected String username;

    protected String photoUrl;
    protected String photoStorageUri;

    protected String thumbnailUrl;
    protected String thumbnailStorageUri;

    protected String videoUrl;
    protected String videoStorageUri;

    protected String lenaTubeUrl;
    protected String lenaTubeThumbnailUrl;

    protected String versionCode;

    protected String text;

    protected String action;
    protected String reference;

    /**
     * timestamp is set by every constructor other than the empty one; modifiedTimestamp always
     * starts null.
     */
    protected Object timestamp;
    protected Object modifiedTimestamp;

    /**
     * Client-side timestamps start null in every constructor and are filled only through the
     * setters.
     */
    protected Object clientTimestamp;
    protected Object clientModifiedTimestamp;

    protected String key;

    /**
     * status holds a MessageStatus ordinal and callStatus a CallStatus ordinal.
     */
    protected int status;
    protected int callStatus;
    /**
     * A long kept apart from status; nothing here ties it to the VIEWED state.
     */
    protected long viewed;

    /**
     * Stored as the caller passes it; the class never checks it against MessageType.
     */
    protected int type;

    protected String audioUrl;
    protected String audioStorageUri;

    /**
     * MessageContent ordinal chosen by the constructor that filled the payload; VIDEO_ONLY and
     * FILE_ONLY are reached only through setContent.
     */
    protected int content;

    protected String context;
    protected String contextUid;

    protected String fileUrl;
    protected String fileStorageUri;
    /**
     * FileContentType ordinal; UNKNOWN is 0, so both the constructors and the int default give
     * UNKNOWN.
     */
    protected int fileType;

    /**
     * Coordinates are strings; geoHash is stored separately and never computed from them.
     */
    protected String latitude;
    protected String longitude;
    protected String geoHash;

    /**
     * Leaves ints at 0 and references null, which differs from the other constructors: status 0 is
     * NOT_SENT, not SENDING, and content 0 is AUDIO_ONLY, not COMBO.
     */
    public LenaMessage() {

    }

    /**
     * Example: a key, a uid, type 0 and a timestamp give status 1 (SENDING), callStatus 0
     * (NOT_CALL), content 5 (COMBO) and fileType 0 (UNKNOWN).
     */
    public LenaMessage(String key, String uid, int type, Object timestamp) {
        this.key = key;

        username = null;

        this.uid = uid;

        this.timestamp = timestamp;
        this.type = type;

        // All four argument constructors start the message as SENDING.
        status = MessageStatus.SENDING.ordinal();
        callStatus = CallStatus.NOT_CALL.ordinal();
        viewed = 0;

        modifiedTimestamp = null;

        clientTimestamp  = null;
        clientModifiedTimestamp  = null;

        photoUrl = null;
        photoStorageUri = null;

        thumbnailStorageUri = null;
        thumbnailUrl = null;

        videoUrl = null;
        videoStorageUri = null;

        lenaTubeUrl = null;
        lenaTubeThumbnailUrl = null;

        versionCode = null;

        text = null;

        action = null;
        reference = null;

        audioUrl = null;
        audioStorageUri = null;

        content = MessageContent.COMBO.ordinal();

        context = null;
        contextUid = null;

        fileUrl = null;
        fileStorageUri = null;
        fileType = FileContentType.UNKNOWN.ordinal();

        latitude = null;
        longitude = null;
        geoHash = null;
    }

    /**
     * Photo form: the arguments go in URL, storage URI order for both the photo and the thumbnail,
     * and content becomes PHOTO_ONLY (1) even if those arguments are null.
     */
    public LenaMessage(String key, String uid, int type, String photoUrl,
                       String photoStorageUri, String thumbnailUrl, String thumbnailStorageUri,
                       Object timestamp) {
        this.key = key;

        username = null;

        this.uid = uid;

        this.timestamp = timestamp;
        this.type = type;

        status = MessageStatus.SENDING.ordinal();
        callStatus = CallStatus.NOT_CALL.ordinal();
        viewed = 0;

        modifiedTimestamp = null;

        clientTimestamp  = null;
        clientModifiedTimestamp  = null;

        this.photoUrl = photoUrl;
        this.photoStorageUri = photoStorageUri;

        this.thumbnailStorageUri = thumbnailStorageUri;
        this.thumbnailUrl = thumbnailUrl;

        videoUrl = null;
        videoStorageUri = null;

        lenaTubeUrl = null;
        lenaTubeThumbnailUrl = null;

        versionCode = null;

        text = null;

        action = null;
        reference = null;

        audioUrl = null;
        audioStorageUri = null;

        content = MessageContent.PHOTO_ONLY.ordinal();

        context = null;
        contextUid = null;

        fileUrl = null;
        fileStorageUri = null;
        fileType = FileContentType.UNKNOWN.ordinal();

        latitude = null;
        longitude = null;
        geoHash = null;
    }

    /**
     * Audio form with six arguments; content becomes AUDIO_ONLY (0). The argument count alone
     * separates it from the text form's five and the base form's four.
     */
    public LenaMessage(String key, String uid, int type, String audioUrl, String audioStorageUri,
                       Object timestamp) {
        this.key = key;

        username = null;

        this.uid = uid;
        this.timestamp = timestamp;
        this.type = type;

        status = MessageStatus.SENDING.ordinal();
        callStatus = CallStatus.NOT_CALL.ordinal();
        viewed = 0;

        modifiedTimestamp = null;

        clientTimestamp  = null;
        clientModifiedTimestamp  = null;

        photoUrl = null;
        photoStorageUri = null;

        thumbnailStorageUri = null;
        thumbnailUrl = null;

        videoUrl = null;
        videoStorageUri = null;

        lenaTubeUrl = null;
        lenaTubeThumbnailUrl = null;

        versionCode = null;

        text = null;

        action = null;
        reference = null;

        this.audioUrl = audioUrl;
        this.audioStorageUri = audioStorageUri;

        content = MessageContent.AUDIO_ONLY.ordinal();

        context = null;
        contextUid = null;

        fileUrl = null;
        fileStorageUri = null;
        fileType = FileContentType.UNKNOWN.ordinal();

        latitude = null;
        longitude = null;
        geoHash = null;
    }

    /**
     * Text form; content becomes TEXT_ONLY (3), also when text is null.
     */
    public LenaMessage(String key, String uid, int type, String text, Object timestamp) {
        this.key = key;

        username = null;

        this.uid = uid;

        this.timestamp = timestamp;
        this.type = type;

        status = MessageStatus.SENDING.ordinal();
        callStatus = CallStatus.NOT_CALL.ordinal();
        viewed = 0;

        modifiedTimestamp = null;

        clientTimestamp  = null;
        clientModifiedTimestamp  = null;

        photoUrl = null;
        photoStorageUri = null;

        thumbnailStorageUri = null;
        thumbnailUrl = null;

        videoUrl = null;
        videoStorageUri = null;

        lenaTubeUrl = null;
        lenaTubeThumbnailUrl = null;

        versionCode = null;

        this.text = text;

        action = null;
        reference = null;

        audioUrl = null;
        audioStorageUri = null;

        content = MessageContent.TEXT_ONLY.ordinal();

        context = null;
        contextUid = null;

        fileUrl = null;
        fileStorageUri = null;
        fileType = FileContentType.UNKNOWN.ordinal();

        latitude = null;
        longitude = null;
        geoHash = null;

    }

    /**
     * The class never refers to these constants; type is a plain int.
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
        ALERT_NOTIFICATION,
        GPS_CALL_NOTIFICATION
    }

    /**
     * Position matters: AUDIO_ONLY 0, PHOTO_ONLY 1, VIDEO_ONLY 2, TEXT_ONLY 3, FILE_ONLY 4, COMBO
     * 5.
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
     * UNKNOWN must stay first so that a zero fileType keeps meaning UNKNOWN.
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
     * Ordinals run from NOT_SENT 0 to VIEWED 4; the constructors start at SENDING 1.
     */
    public enum MessageStatus {
        NOT_SENT,
        SENDING,
        SENT,
        DELIVERED,
        VIEWED
    }

    /**
     * NOT_CALL 0 is both the constructors' value and Java's int default, so every message starts
     * as no call.
     */
    public enum CallStatus {
        NOT_CALL,
        CALLING,
        RINGING,
        ACCEPTED,
        HANG_UP,
        REJECTED,
        NO_ANSWER,
        NO_ACTION,
        CANCELLED,
        ERROR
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
     * Fixes the JSON name of this property at "thumbnailUrl", the same name Jackson would derive
     * from the getter.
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

    /**
     * Writes lenaTubeThumbnailUrl despite the parameter name, pairing with
     * getLenaTubeThumbnailUrl.
     */
    public void setLenaTubeThumbnailUrl(String lenaTubeImageUrl) {
        this.lenaTubeThumbnailUrl = lenaTubeImageUrl;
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

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public Object getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Object timestamp) {
        this.timestamp = timestamp;
    }

    public Object getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    public void setModifiedTimestamp(Object modifiedTimestamp) {
        this.modifiedTimestamp = modifiedTimestamp;
    }

    public Object getClientTimestamp() {
        return clientTimestamp;
    }

    /**
     * Writes clientTimestamp despite the parameter name.
     */
    public void setClientTimestamp(Object cachedTimestamp) {
        this.clientTimestamp = cachedTimestamp;
    }

    public Object getClientModifiedTimestamp() {
        return clientModifiedTimestamp;
    }

    public void setClientModifiedTimestamp(Object clientModifiedTimestamp) {
        this.clientModifiedTimestamp = clientModifiedTimestamp;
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
     * Takes any int with no range check; for example, 7 matches no MessageStatus constant.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getCallStatus() {
        return callStatus;
    }

    /**
     * Same as status: any int is stored, and CallStatus covers 0 to 9.
     */
    public void setCallStatus(int callStatus) {
        this.callStatus = callStatus;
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

    /**
     * Returns the raw ordinal; indexing MessageContent.values() with it throws for values outside
     * 0 to 5.
     */
    public int getContent() {
        return content;
    }

    public void setContent(int content) {
        this.content = content;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getContextUid() {
        return contextUid;
    }

    public void setContextUid(String contextUid) {
        this.contextUid = contextUid;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    /**
     * Writes fileUrl despite the parameter name.
     */
    public void setFileUrl(String file) {
        this.fileUrl = file;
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
     * Any int is stored; FileContentType covers 0 to 14.
     */
    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getGeoHash() {
        return geoHash;
    }

    public void setGeoHash(String geoHash) {
        this.geoHash = geoHash;
    }
}
