/*
 * Plain data holder for an author profile. It holds a user id, a username, display text, and, for
 * the photo, thumbnail and video, a pair of strings: a URL and a storage URI. The name, profession
 * and city each also carry such a pair for an audio clip. Only getters and setters are provided,
 * with no validation and no link between fields, so any value may be null or stale relative to
 * another.
 */
package ml.lenali.kunko.models;

/**
 * Lena author model class
 */

public class LenaAuthor {

    /**
     * username and name are separate fields; neither is derived from the other.
     */
    private String username;
    private String uid;

    /**
     * Each media item is kept as a URL plus a storage URI; setting one leaves the other unchanged,
     * so callers must update both when replacing the item.
     */
    private String photoUrl;
    private String photoStorageUri;

    private String thumbnailUrl;
    private String thumbnailStorageUri;

    private String videoUrl;
    private String videoStorageUri;

    private String name;
    /**
     * Audio URL and storage URI for a spoken form of the name; the same pattern repeats for
     * profession and city.
     */
    private String nameAudioUrl;
    private String nameAudioStorageUri;

    private String profession;
    private String professionAudioUrl;
    private String professionAudioStorageUri;

    private String city;
    private String cityAudioUrl;
    private String cityAudioStorageUri;

    /**
     * Free text; no format or code list is checked here.
     */
    private String language;

    /**
     * Leaves every field null, allowing creation with no arguments followed by setters.
     */
    public LenaAuthor() {
    }

    /**
     * The explicit null assignments match Java's field defaults, so this equals the empty
     * constructor followed by setUid(uid).
     */
    public LenaAuthor(String uid) {
        this.uid = uid;

        username = null;

        photoUrl = null;
        photoStorageUri = null;

        thumbnailUrl = null;
        thumbnailStorageUri = null;

        videoUrl = null;
        videoStorageUri = null;

        name = null;
        nameAudioUrl = null;
        nameAudioStorageUri = null;

        profession = null;
        professionAudioUrl = null;
        professionAudioStorageUri = null;

        city = null;
        cityAudioUrl = null;
        cityAudioStorageUri = null;

        language = null;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameAudioUrl() {
        return nameAudioUrl;
    }

    public void setNameAudioUrl(String nameAudioUrl) {
        this.nameAudioUrl = nameAudioUrl;
    }

    public String getNameAudioStorageUri() {
        return nameAudioStorageUri;
    }

    public void setNameAudioStorageUri(String nameAudioStorageUri) {
        this.nameAudioStorageUri = nameAudioStorageUri;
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

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public String getProfessionAudioUrl() {
        return professionAudioUrl;
    }

    public void setProfessionAudioUrl(String professionAudioUrl) {
        this.professionAudioUrl = professionAudioUrl;
    }

    public String getProfessionAudioStorageUri() {
        return professionAudioStorageUri;
    }

    public void setProfessionAudioStorageUri(String professionAudioStorageUri) {
        this.professionAudioStorageUri = professionAudioStorageUri;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCityAudioUrl() {
        return cityAudioUrl;
    }

    public void setCityAudioUrl(String cityAudioUrl) {
        this.cityAudioUrl = cityAudioUrl;
    }

    public String getCityAudioStorageUri() {
        return cityAudioStorageUri;
    }

    public void setCityAudioStorageUri(String cityAudioStorageUri) {
        this.cityAudioStorageUri = cityAudioStorageUri;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getUid() {
        return uid;
    }

    /**
     * uid can be replaced after construction; nothing here keeps other fields consistent with it.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }
}
