/*
 * A user profile record: identity, contact details, media and spoken-audio links, privacy and
 * feature flags, and location. Its only logic is in the two-argument constructor, which sets uid
 * and username, nulls every other string and sets the default flags. Every other field is read and
 * written only through plain getters and setters, with no checks or derived values.
 */
package ml.lenali.kunko.models;

public class LenaPerson {
    /**
     * Not set by either constructor, so it stays null until setProfileUpdatedAt is called.
     */
    protected Object profileUpdatedAt;
    /**
     * The long update times are never set by a constructor and start at 0.
     */
    protected long nameAudioUpdatedAt;
    protected long professionAudioUpdatedAt;
    protected long cityAudioUpdatedAt;
    protected long photoUpdatedAt;
    protected long thumbnailUpdatedAt;
    protected long videoUpdatedAt;
    /**
     * Neither constructor sets these two flags, so they start false.
     */
    protected boolean isAudioEnabled;
    protected boolean isLowBitrateModeEnabled;
    /**
     * The only two values the two-argument constructor takes from its caller.
     */
    private String uid;
    private String username;
    private String id;
    private String phoneNumber;
    private String photoUrl;
    private String photoStorageUri;
    private String thumbnailUrl;
    private String thumbnailStorageUri;
    private String videoUrl;
    private String videoStorageUri;
    private String name;
    private String phoneName;
    private String nameAudioUrl;
    private String nameAudioStorageUri;
    private String profession;
    private String professionAudioUrl;
    private String professionAudioStorageUri;
    private String city;
    private String cityAudioUrl;
    private String cityAudioStorageUri;
    private String language;
    /**
     * Unlike the private fields above, this and the rest are protected, so subclasses can reach
     * them directly.
     */
    protected String useragent;
    /**
     * These flags start false with the no-arg constructor; the two-argument constructor sets them
     * itself.
     */
    protected boolean isCallEnabled;
    protected boolean isChatEnabled;
    protected boolean isPagePublic;
    protected boolean isPhoneNumberVisible;
    /**
     * Object, like profileUpdatedAt, so any value is stored; both constructors leave it null.
     */
    protected Object profileCreatedAt;
    protected boolean isLenaUser;
    /**
     * Coordinates are kept as Strings and are never parsed or range-checked here.
     */
    protected String latitude;
    protected String longitude;
    /**
     * Stored apart from latitude and longitude; nothing keeps it in step with them.
     */
    protected String geoHash;

    /**
     * Every boolean starts false, so calls and chat are disabled and the page is not public, the
     * opposite of the two-argument constructor.
     */
    public LenaPerson() {
    }

    /**
     * Builds a profile from uid and username alone and nulls every other string.
     */
    public LenaPerson(String uid, String username) {
        this.uid                      = uid;
        this.username                 = username;
        this.id                       = null;
        this.phoneNumber              = null;
        this.photoUrl                 = null;
        this.photoStorageUri          = null;
        this.thumbnailUrl             = null;
        this.thumbnailStorageUri      = null;
        this.videoUrl                 = null;
        this.videoStorageUri          = null;
        this.name                     = null;
        this.phoneName                = null;
        this.nameAudioUrl             = null;
        this.nameAudioStorageUri      = null;
        this.profession               = null;
        this.professionAudioUrl       = null;
        this.professionAudioStorageUri = null;
        this.city                     = null;
        this.cityAudioUrl             = null;
        this.cityAudioStorageUri      = null;
        this.language                 = null;
        this.useragent                = null;
        // Calls, chat and a public page start enabled, while the phone number starts hidden.
        this.isCallEnabled            = true;
        this.isChatEnabled            = true;
        this.isPagePublic             = true;
        this.isPhoneNumberVisible     = false;
        this.profileCreatedAt         = null;
        // New profiles built here start as not being Lena users; setLenaUser changes this.
        this.isLenaUser               = false;
        this.latitude                 = null;
        this.longitude                = null;
        this.geoHash                  = null;
    }

    public Object getProfileUpdatedAt() {
        return profileUpdatedAt;
    }

    public void setProfileUpdatedAt(Object profileUpdatedAt) {
        this.profileUpdatedAt = profileUpdatedAt;
    }

    public long getNameAudioUpdatedAt() {
        return nameAudioUpdatedAt;
    }

    public void setNameAudioUpdatedAt(long nameAudioUpdatedAt) {
        this.nameAudioUpdatedAt = nameAudioUpdatedAt;
    }

    public long getProfessionAudioUpdatedAt() {
        return professionAudioUpdatedAt;
    }

    public void setProfessionAudioUpdatedAt(long professionAudioUpdatedAt) {
        this.professionAudioUpdatedAt = professionAudioUpdatedAt;
    }

    public long getCityAudioUpdatedAt() {
        return cityAudioUpdatedAt;
    }

    public void setCityAudioUpdatedAt(long cityAudioUpdatedAt) {
        this.cityAudioUpdatedAt = cityAudioUpdatedAt;
    }

    public long getPhotoUpdatedAt() {
        return photoUpdatedAt;
    }

    public void setPhotoUpdatedAt(long photoUpdatedAt) {
        this.photoUpdatedAt = photoUpdatedAt;
    }

    public long getThumbnailUpdatedAt() {
        return thumbnailUpdatedAt;
    }

    public void setThumbnailUpdatedAt(long thumbnailUpdatedAt) {
        this.thumbnailUpdatedAt = thumbnailUpdatedAt;
    }

    public long getVideoUpdatedAt() {
        return videoUpdatedAt;
    }

    public void setVideoUpdatedAt(long videoUpdatedAt) {
        this.videoUpdatedAt = videoUpdatedAt;
    }

    /**
     * Under bean naming the getter isLenaUser and the setter setLenaUser form the property
     * lenaUser, not isLenaUser. The same pattern holds for the other boolean flags.
     */
    public boolean isLenaUser() {
        return isLenaUser;
    }

    public void setLenaUser(boolean lenaUser) {
        isLenaUser = lenaUser;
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

    public String getPhoneName() {
        return phoneName;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Object getProfileCreatedAt() {
        return profileCreatedAt;
    }

    public void setProfileCreatedAt(Object profileCreatedAt) {
        this.profileCreatedAt = profileCreatedAt;
    }

    public String getUseragent() {
        return useragent;
    }

    public void setUseragent(String useragent) {
        this.useragent = useragent;
    }

    /**
     * Returns the stored flag only; nothing in this class blocks calls when it is false.
     */
    public boolean isCallEnabled() {
        return isCallEnabled;
    }

    public void setCallEnabled(boolean callEnabled) {
        isCallEnabled = callEnabled;
    }

    public boolean isChatEnabled() {
        return isChatEnabled;
    }

    public void setChatEnabled(boolean chatEnabled) {
        isChatEnabled = chatEnabled;
    }

    public boolean isPagePublic() {
        return isPagePublic;
    }

    public void setPagePublic(boolean pagePublic) {
        isPagePublic = pagePublic;
    }

    /**
     * Stored flag only; getPhoneNumber returns the number whatever this holds.
     */
    public boolean isPhoneNumberVisible() {
        return isPhoneNumberVisible;
    }

    public void setPhoneNumberVisible(boolean phoneNumberVisible) {
        isPhoneNumberVisible = phoneNumberVisible;
    }

    public boolean isAudioEnabled() {
        return isAudioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        isAudioEnabled = audioEnabled;
    }

    public boolean isLowBitrateModeEnabled() {
        return isLowBitrateModeEnabled;
    }

    public void setLowBitrateModeEnabled(boolean lowBitrateModeEnabled) {
        isLowBitrateModeEnabled = lowBitrateModeEnabled;
    }

    /**
     * Returns the number regardless of isPhoneNumberVisible.
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getLatitude() {
        return latitude;
    }

    /**
     * Accepts any String, including null or non-numeric text.
     */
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

    /**
     * Sets the hash alone; latitude and longitude are not recalculated from it.
     */
    public void setGeoHash(String geoHash) {
        this.geoHash = geoHash;
    }
}
