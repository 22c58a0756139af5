/*
 * Keeps the app user's settings, sync times and cached profiles in one private SharedPreferences
 * file named after the app package, reached through a lazily created singleton. Each typed getter
 * and setter pairs with one private key and a fixed default, and every setter except setImageLink
 * writes synchronously with commit. A generic layer of save, get, has and delete stores a boolean,
 * int, float, long, string or enum under any key. The QBUser and LenaPerson helpers use that layer
 * to split those objects into separate keys and to rebuild them on read. Every key lives in the
 * same file, so clearAll or clearAllData wipes device registration, login state and both cached
 * users at once.
 */
package ml.lenali.kunko.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.users.model.QBUser;

import ml.lenali.kunko.LenaliApplication;
import ml.lenali.kunko.models.LenaPerson;

public class LenaliUserPreference {

    /**
     * The one shared instance, built on the first getInstance call; nothing in this class resets
     * it afterwards.
     */
    private static LenaliUserPreference mInstance;

    /**
     * saveQbUser writes QuickBlox user fields under these keys and getQbUser reads them back;
     * login and ID are the two that hasQbUser checks.
     */
    private static final String QB_USER_ID = "qb_user_id";
    private static final String QB_USER_LOGIN = "qb_user_login";
    private static final String QB_USER_FULL_NAME = "qb_user_full_name";
    private static final String QB_USER_PASSWORD = "qb_user_password";
    private static final String QB_USER_TAGS = "qb_user_tags";

    /**
     * Public so other classes can pass them to save, get, has and delete, which all work on this
     * same preferences file.
     */
    public static final String LENA_CONTACTS_KEY = "lena_contacts_key";
    public static final String LENA_CONTACTS_FORMATTED = "lena_contacts_formatted";
    public static final String LENA_CONTACTS_FIRST_PREPARED = "lena_contacts_first_prepared";
    public static final String LENA_CONTACTS_POST_PREPARED = "lena_contacts_post_prepared";
    public static final String LENA_FACE_SIGNED_IN = "lena_face_signed_in";
    public static final String LENA_FACE_PROFILE_UPLOADED = "lena_face_profile_uploaded";
    public static final String LENA_FACE_LOGGED_IN = "lena_face_logged_in";
    public static final String LENA_CALL_SIGNED_IN = "lena_call_signed_in";
    public static final String LENA_CALL_LOGGED_IN = "lena_call_logged_in";

    /**
     * saveLenaPerson and getLenaPerson move the text, audio URL, storage URI and updated-at key of
     * the name, profession and city groups.
     */
    public static final String LENA_NAME = "lena_name";
    public static final String LENA_NAME_AUDIO_URL = "lena_name_audio_url";
    public static final String LENA_NAME_AUDIO_STORAGE_URI = "lena_name_audio_storage_uri";
    public static final String LENA_NAME_AUDIO_UPDATED_AT = "lena_name_audio_updated_at";
    public static final String LENA_NAME_AUDIO_FILE_UPDATED_AT = "lena_name_audio_file_updated_at";

    public static final String LENA_PROFESSION = "lena_profession";
    public static final String LENA_PROFESSION_AUDIO_URL = "lena_profession_audio_url";
    public static final String LENA_PROFESSION_AUDIO_STORAGE_URI = "lena_profession_audio_storage_uri";
    public static final String LENA_PROFESSION_AUDIO_UPDATED_AT = "lena_profession_audio_updated_at";
    public static final String LENA_PROFESSION_AUDIO_FILE_UPDATED_AT = "lena_profession_file_audio_updated_at";

    public static final String LENA_CITY = "lena_city";
    public static final String LENA_CITY_AUDIO_URL = "lena_city_audio_url";
    public static final String LENA_CITY_AUDIO_STORAGE_URI = "lena_city_audio_storage_uri";
    public static final String LENA_CITY_AUDIO_UPDATED_AT = "lena_city_audio_updated_at";
    public static final String LENA_CITY_AUDIO_FILE_UPDATED_AT = "lena_city_audio_file_updated_at";

    public static final String LENA_PHOTO_URL = "lena_photo_url";
    public static final String LENA_PHOTO_STORAGE_URI = "lena_audio_storage_uri";
    public static final String LENA_PHOTO_UPDATED_AT = "lena_photo_updated_at";
    public static final String LENA_PHOTO_FILE_UPDATED_AT = "lena_photo_file_updated_at";

    public static final String LENA_THUMBNAIL_URL = "lena_thumbnail_url";
    public static final String LENA_THUMBNAIL_STORAGE_URI = "lena_thumbnail_storage_uri";
    public static final String LENA_THUMBNAIL_UPDATED_AT = "lena_thumbnail_updated_at";
    public static final String LENA_THUMBNAIL_FILE_UPDATED_AT = "lena_thumbnail_file_updated_at";

    public static final String LENA_VIDEO_URL = "lena_video_url";
    public static final String LENA_VIDEO_STORAGE_URI = "lena_video_storage_uri";
    public static final String LENA_VIDEO_UPDATED_AT = "lena_video_updated_at";
    public static final String LENA_VIDEO_FILE_UPDATED_AT = "lena_video_file_updated_at";

    public static final String LENA_ID = "lena_id";
    public static final String LENA_UID = "lena_uid";
    public static final String LENA_USERNAME = "lena_username";
    public static final String LENA_REGISTRATION_TOKEN = "lena_registration_token";
    public static final String LENA_PHONE_NAME = "lena_phone_name";
    public static final String LENA_PHONE_NUMBER = "lena_phone_number";
    public static final String LENA_LANGUAGE = "lena_language";
    public static final String LENA_USERAGENT = "lena_useragent";
    public static final String LENA_COUNTRY_CODE = "lena_country_code";
    public static final String LENA_COUNTRY_NAME = "lena_country_name";
    public static final String LENA_COUNTRY_ZIP = "lena_country_zip";
    public static final String LENA_LOCAL_LANGUAGE = "lena_local_language";
    public static final String LENA_SYSTEM_LANGUAGE = "lena_system_language";

    public static final String LENA_CHAT_ENABLED = "lena_chat_enabled";
    public static final String LENA_CALL_ENABLED = "lena_call_enabled";
    public static final String LENA_PAGE_PUBLIC = "lena_page_public";
    public static final String LENA_PHONE_NUMBER_VISIBLE = "lena_phone_number_visible";

    public static final String LENA_AUDIO_ENABLED = "lena_audio_enabled";
    public static final String LENA_LOW_BIRATE_MODE_ENABLED = "lena_low_bitrate_mode_enabled";

    /**
     * LENA_UID, LENA_USERNAME and LENA_PROFILE_CREATED_AT are the three keys that hasLenaPerson
     * requires before getLenaPerson rebuilds a profile.
     */
    public static final String LENA_USER = "lena_user";
    public static final String LENA_PROFILE_CREATED_AT = "lena_profile_created_at";
    public static final String LENA_PROFILE_UPDATED_AT = "lena_profile_updated_at";

    /**
     * Private keys behind the typed accessors. Changing one of these strings makes any value
     * already saved under the old key unreachable, while it still stays in the file until it is
     * cleared.
     */
    private static String base_url = "base_url";
    private static String user_name = "username";
    private static String stop_service = "stop_service";
    private static String patch_available = "patch_available";
    private static String user_key_string = "user_key_string";
    private static String verify_contact_number = "verify_contact_number";
    private static String update_push_registration = "update_push_registration";
    private static String webhook_enable_key = "webhook_enable_key";
    private static String email = "email";
    private static String email_verified = "email_verified";
    private static String device_key_string = "device_key_string";
    private static String device_registration_id = "device_registration_id";
    private static String delivery_report_pref_key = "delivery_report_pref_key";
    private static String device_time_offset_from_UTC = "device_time_offset_from_UTC";
    private static String last_outbox_sync_time = "last_outbox_sync_time";
    private static String last_sms_sync_time = "last_sms_sync_time";
    private static String last_message_stat_sync_time = "last_message_stat_sync_time";
    private static String sent_sms_sync_pref_key = "sent_sms_sync_pref_key";
    private static String received_sms_sync_pref_key = "received_sms_sync_pref_key";
    private static String last_inbox_sync_time = "last_inbox_sync_time";
    private static String call_history_display_within_messages_pref_key = "call_history_display_within_messages_pref_key";
    private static String phone_number_key = "phone_number_key";
    private static String new_message_flag = "new_message_flag";
    private static String mobitexter_contact_sync_key = "mobitexter_contact_sync_key";
    private static String display_name = "display_name";
    private static String lastSeenAtSyncTime = "lastSeenAtSyncTime";
    private static String channelSyncTime = "channelSyncTime";
    private static String max_compressed_image_size = "max_compressed_image_size";
    private static String userBlockSyncTime = "user_block_Sync_Time";
    private static String registered_users_last_fetch_time = "registered_users_last_fetch_time";
    private static String logged_in = "logged_in";
    private static String image_link = "image_link";

    private static String image_compression_enabled = "image_compression_enabled";
    private static String group_sms_freq_key = "group_sms_freq_key";

    /**
     * The backing store, set once in the constructor and used by every method below.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * Synchronized so that two threads making the first call together cannot each build an
     * instance; later calls return the cached object.
     */
    public static synchronized LenaliUserPreference getInstance() {
        if (mInstance == null) {
            mInstance = new LenaliUserPreference();
        }
        return mInstance;
    }

    private LenaliUserPreference() {
        mInstance = this;
        // Opens the file named after the package with MODE_PRIVATE, so every key in this class
        // shares one file. LenaliApplication.getInstance() must already return the running
        // application; if it returns null, this line throws NullPointerException.
        mSharedPreferences =  LenaliApplication.getInstance().getSharedPreferences(LenaliApplication.getInstance().getPackageName(), Context.MODE_PRIVATE);
    }

    public boolean isRegistered() {
        // Registered means a non-empty device key. TextUtils.isEmpty counts both null (the default
        // when the key was never set) and "" as empty, so setDeviceKeyString("") also reads as
        // unregistered.
        return !TextUtils.isEmpty(getDeviceKeyString());
    }

    public String getDeviceRegistrationId() {
        return mSharedPreferences.getString(device_registration_id, null);
    }

    public void setDeviceRegistrationId(String device_registration_id_str) {
        // commit writes to disk synchronously and blocks the calling thread until it is done; the
        // boolean success result is ignored here, as in most setters.
        mSharedPreferences.edit().putString(device_registration_id, device_registration_id_str).commit();
    }

    public String getDeviceKeyString() {
        return mSharedPreferences.getString(device_key_string, null);
    }

    public void setDeviceKeyString(String device_key_string_str) {
        mSharedPreferences.edit().putString(device_key_string, device_key_string_str).commit();
    }

    public long getLastOutboxSyncTime() {
        // Returns 0 until a sync time has been stored, so callers can tell "never synced" from any
        // real timestamp.
        return mSharedPreferences.getLong(last_outbox_sync_time, 0);
    }

    public void setLastOutboxSyncTime(long last_outbox_sync_time_str) {
        mSharedPreferences.edit().putLong(last_outbox_sync_time, last_outbox_sync_time_str).commit();
    }

    public boolean isReportEnable() {
        // Delivery reports are off until they are switched on.
        return mSharedPreferences.getBoolean(delivery_report_pref_key, false);
    }

    public void setReportEnable(boolean is_report_enable) {
        mSharedPreferences.edit().putBoolean(delivery_report_pref_key, is_report_enable).commit();
    }

    public String getLastSyncTime() {
        // Stored as a String, with the text "0" as the default instead of null. Reading this key
        // with getLong would throw ClassCastException, because SharedPreferences does not convert
        // between types.
        return mSharedPreferences.getString(last_sms_sync_time, "0");
    }

    public void setLastSyncTime(String last_sms_sync_time_str) {
        mSharedPreferences.edit().putString(last_sms_sync_time, last_sms_sync_time_str).commit();
    }

    public long getLastInboxSyncTime() {
        return mSharedPreferences.getLong(last_inbox_sync_time, 0);
    }

    public void setLastInboxSyncTime(long last_inbox_sync_time_str) {
        mSharedPreferences.edit().putLong(last_inbox_sync_time, last_inbox_sync_time_str).commit();
    }

    public Long getLastMessageStatSyncTime() {
        // getLong returns a primitive that is boxed into Long here, so the result is never null;
        // an unset key reads as 0.
        return mSharedPreferences.getLong(last_message_stat_sync_time, 0);
    }

    public void setLastMessageStatSyncTime(long last_message_stat_sync_time_str) {
        mSharedPreferences.edit().putLong(last_message_stat_sync_time,last_message_stat_sync_time_str).commit();
    }

    public boolean isSentSmsSyncFlag() {
        // Unlike most flags here, the sent and received SMS sync flags default to true, so they
        // count as on until false is stored.
        return mSharedPreferences.getBoolean(sent_sms_sync_pref_key, true);
    }

    public void setSentSmsSyncFlag(boolean sent_sms_sync_flag) {
        mSharedPreferences.edit().putBoolean(sent_sms_sync_pref_key, sent_sms_sync_flag).commit();
    }

    public String getEmailIdValue() {
        return mSharedPreferences.getString(email, null);
    }

    public void setEmailIdValue(String emailId) {
        mSharedPreferences.edit().putString(email, emailId).commit();
    }

    public String getUsername() {
        return mSharedPreferences.getString(user_name, null);
    }

    public void setUsername(String username) {
        mSharedPreferences.edit().putString(user_name, username).commit();
    }

    public boolean isEmailVerified() {
        // Defaults to true, so an account with nothing stored counts as verified.
        return mSharedPreferences.getBoolean(email_verified, true);
    }

    public void setEmailVerified(boolean is_email_verified) {
        mSharedPreferences.edit().putBoolean(email_verified, is_email_verified).commit();
    }

    public String getSuUserKeyString() {
        return mSharedPreferences.getString(user_key_string, null);
    }

    public void setSuUserKeyString(String user_key_string_val) {
        mSharedPreferences.edit().putString(user_key_string, user_key_string_val).commit();
    }

    public boolean isStopServiceFlag() {
        return mSharedPreferences.getBoolean(stop_service, false);
    }

    /**
     * The Boolean parameter is unboxed for putBoolean, so passing null throws NullPointerException
     * before anything is written.
     */
    public void setStopServiceFlag(Boolean is_stop_service) {
        mSharedPreferences.edit().putBoolean(stop_service, is_stop_service).commit();
    }

    public boolean isPatchAvailable() {
        return mSharedPreferences.getBoolean(patch_available, false);
    }

    /**
     * As with setStopServiceFlag, a null argument fails on unboxing and the stored value does not
     * change.
     */
    public void setPatchAvailable(Boolean is_patch_available) {
        mSharedPreferences.edit().putBoolean(patch_available, is_patch_available).commit();
    }

    public boolean isWebHookEnable() {
        return mSharedPreferences.getBoolean(webhook_enable_key, false);
    }

    public void setWebHookEnable(boolean webhook_enable) {
        mSharedPreferences.edit().putBoolean(webhook_enable_key, webhook_enable).commit();
    }

    public int getGroupSmsDelayInSec() {
        // A delay in seconds, set by setDelayGroupSmsDelayTime; 0 when never stored.
        return mSharedPreferences.getInt(group_sms_freq_key, 0);
    }

    public void setDelayGroupSmsDelayTime(int sec_time) {
        mSharedPreferences.edit().putInt(group_sms_freq_key, sec_time).commit();
    }

    public boolean isUpdateRegFlag() {
        return mSharedPreferences.getBoolean(update_push_registration, false);
    }

    public void setUpdateRegFlag(boolean is_update_reg) {
        mSharedPreferences.edit().putBoolean(update_push_registration, is_update_reg).commit();
    }

    public boolean isVerifyContactNumber() {
        return mSharedPreferences.getBoolean(verify_contact_number, false);
    }

    public void setVerifyContactNumber(boolean verify_contact_number_flag) {
        mSharedPreferences.edit().putBoolean(verify_contact_number, verify_contact_number_flag).commit();
    }

    public boolean getReceivedSmsSyncFlag() {
        // Defaults to true, like isSentSmsSyncFlag.
        return mSharedPreferences.getBoolean(received_sms_sync_pref_key, true);
    }

    public void setReceivedSmsSyncFlag(boolean received_sms_sync_pref_key_val) {
        mSharedPreferences.edit().putBoolean(received_sms_sync_pref_key, received_sms_sync_pref_key_val).commit();
    }

    public String getContactNumber() {
        return mSharedPreferences.getString(phone_number_key, null);
    }

    public void setContactNumber(String phone_number) {
        mSharedPreferences.edit().putString(phone_number_key, phone_number).commit();
    }

    public boolean isDisplayCallRecordEnable() {
        return mSharedPreferences.getBoolean(call_history_display_within_messages_pref_key, false);
    }

    public void setDisplayCallRecordEnable(boolean call_record_display) {
        mSharedPreferences.edit().putBoolean(call_history_display_within_messages_pref_key, call_record_display).commit();
    }

    public void setNewMessageFlag(boolean is_new_message) {
        mSharedPreferences.edit().putBoolean(new_message_flag, is_new_message).commit();
    }

    public boolean getNewMessageFlag() {
        return mSharedPreferences.getBoolean(new_message_flag, false);
    }

    public long getDeviceTimeOffset() {
        // Returns 0 when no offset has been stored.
        return mSharedPreferences.getLong(device_time_offset_from_UTC, 0);
    }

    public boolean setDeviceTimeOffset(long device_time_offset_from_UTC_val) {
        // Unlike the other setters, returns commit's result: true once the new offset is written
        // to storage.
        return mSharedPreferences.edit().putLong(device_time_offset_from_UTC, device_time_offset_from_UTC_val).commit();
    }

    public boolean isMobiTexterContactSyncCompleted() {
        return mSharedPreferences.getBoolean(mobitexter_contact_sync_key, false);
    }

    public void setMobiTexterContactSyncCompleted(boolean is_sync_completed) {
        mSharedPreferences.edit().putBoolean(mobitexter_contact_sync_key, is_sync_completed).commit();
    }

    public String getUrl() {
        return mSharedPreferences. getString(base_url, null);
    }

    public void setUrl(String base_url_val) {
        mSharedPreferences.edit().putString(base_url, base_url_val).commit();
    }

    public String getDisplayName() {
        return mSharedPreferences.getString(display_name, null);
    }

    public void setDisplayName(String username_value) {
        mSharedPreferences.edit().putString(display_name, username_value).commit();
    }

    public boolean isLoggedIn(){
        // Logged-in state comes from the stored username (the user_name key), not from the
        // logged_in key. Null or "" means logged out, so clearAll or setUsername(null) makes this
        // false.
        return !TextUtils.isEmpty(getUsername());
    }

    public String getLastSeenAtSyncTime() {
        return mSharedPreferences.getString(lastSeenAtSyncTime, "0");
    }

    public void setLastSeenAtSyncTime(String lastSeenAtSyncTime_str) {
        mSharedPreferences.edit().putString(lastSeenAtSyncTime, lastSeenAtSyncTime_str).commit();
    }

    public String getChannelSyncTime() {
        return mSharedPreferences.getString(channelSyncTime, "0");
    }

    public void setChannelSyncTime(String channelSyncTime_str) {
        mSharedPreferences.edit().putString(channelSyncTime, channelSyncTime_str).commit();
    }

    public void setCompressedImageSizeInMB(int sizeInMB) {
        mSharedPreferences.edit().putInt(max_compressed_image_size, sizeInMB).commit();
    }

    public int getCompressedImageSizeInMB() {
        // Defaults to 10 when no size has been stored.
        return mSharedPreferences.getInt(max_compressed_image_size, 10);
    }

    public String getUserBlockSyncTime() {
        return mSharedPreferences.getString(userBlockSyncTime, "0");
    }

    public void setUserBlockSyncTime(String userBlockSyncTime_str) {
        mSharedPreferences.edit().putString(userBlockSyncTime, userBlockSyncTime_str).commit();
    }

    public long getRegisteredUsersLastFetchTime() {
        return mSharedPreferences.getLong(registered_users_last_fetch_time, 0);
    }

    public void setRegisteredUsersLastFetchTime(long last_sync_time) {
        mSharedPreferences.edit().putLong(registered_users_last_fetch_time, last_sync_time).commit();
    }

    public String getImageLink() {
        return mSharedPreferences.getString(image_link, null);
    }

    public void setImageLink(String image_link_val) {
        // apply, unlike the commit used elsewhere, writes in the background. getImageLink sees the
        // new value at once, but the value may not reach disk if the process ends straight after.
        mSharedPreferences.edit().putString(image_link, image_link_val).apply();
    }

    @Override
    public String toString() {
        // Builds a debug string from the application object's own toString plus the stored device
        // key and contact number; either of those prints as null when unset.
        return "LenaUserPreference{" +
                "context=" + LenaliApplication.getInstance() +
                ", deviceKeyString=" + getDeviceKeyString() +
                ", contactNumber=" + getContactNumber() +
                '}';
    }

    public boolean clearAll() {
        // Removes every key in the file, including the device key, username and the QBUser and
        // LenaPerson entries, and returns true once that is written. After it returns,
        // isRegistered, isLoggedIn, hasQbUser and hasLenaPerson all return false.
        return mSharedPreferences.edit().clear().commit();
    }

    public void setImageCompressionEnabled(boolean is_enabled) {
        mSharedPreferences.edit().putBoolean(image_compression_enabled, is_enabled).commit();
    }

    public boolean isImageCompressionEnabled() {
        // Compression is on until false is stored.
        return mSharedPreferences.getBoolean(image_compression_enabled, true);
    }

    /**
     * Does nothing; the preferences are bound to the application context in the constructor.
     *
     * @param context application context
     */
    public void initialize(Context context) {
    }

    /**
     * Delete the entry with the given key from this SharedPreference
     *
     * @param key - Key for value
     */
    public void delete(String key) {
        // The contains check means an absent key causes no write at all; otherwise only that one
        // key is removed and committed.
        if (mSharedPreferences.contains(key)) {
            SharedPreferences.Editor editor = getEditor();
            editor.remove(key).commit();
        }
    }

    /**
     * Persist the given object, with the given key
     *
     * @param key   - Key for value
     * @param value - The value to save
     */
    public void save(String key, Object value) {
        // Each call gets a fresh editor, makes at most one put and commits it, so every save is a
        // separate synchronous disk write.
        SharedPreferences.Editor editor = getEditor();
        // Chooses the put method from the runtime type: save(k, 5) autoboxes to Integer and uses
        // putInt, while save(k, 5L) uses putLong. An enum is stored as its toString text, so get
        // later returns a String, not the enum. Any other non-null type, such as a Double, throws
        // RuntimeException before anything is committed.
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else if (value instanceof String)
            editor.putString(key, (String) value);
        else if (value instanceof Enum)
            editor.putString(key, value.toString());
        else if (value != null)
            throw new RuntimeException("Attempting to save non-supported preference");

        // A null value matches no branch, so nothing is put and this commit leaves any existing
        // value under the key unchanged. save(key, null) does not erase a key; delete does that.
        editor.commit();
    }

    /**
     * Get the value with the given key from this SharedPreference. This method will perform an unchecked cast to the given type.
     * If you have specified the wrong type, there will be a {@link ClassCastException}
     *
     * @param key - The key for the value to retrieve
     * @param <T> - The type of the of the value
     * @return The saved value
     */
    public <T> T get(String key) {
        // Returns the stored object, or null when the key is absent. The cast is unchecked, so a
        // mismatch shows up as ClassCastException where the caller assigns the result. For
        // example, Integer x = get(k) fails when k was saved as 5L.
        return (T) mSharedPreferences.getAll().get(key);
    }

    /**
     * Get the value with the given key from this SharedPreference. This method will perform an unchecked cast to the given type.
     * If you have specified the wrong type, there will be a {@link ClassCastException}
     *
     * @param key          - The key for the value to retrieve
     * @param defaultValue - The default value to use if no value was found
     * @param <T>          - The type of the of the value
     * @return The saved value, or the default value if no value was found.
     */
    public <T> T get(String key, T defaultValue) {
        // The default is used only when the key is absent. A value of the wrong type that is
        // present is still returned and fails at the caller's assignment.
        T t = (T) mSharedPreferences.getAll().get(key);
        return t != null ? t : defaultValue;
    }

    /**
     * Check if the given key is already set in this SharedPreference
     *
     * @param key The key
     * @return True if there is a value present for the given key
     */
    public boolean has(String key) {
        // True for any stored value, including false, 0 and "", since only the presence of the key
        // is checked.
        return mSharedPreferences.contains(key);
    }

    /**
     * Save the QBUser in this SharedPreferences
     *
     * @param user - The user to save
     */
    public void saveQbUser(QBUser user) {
        // A user without tags saves no tags. A null ID or login is skipped by save, so hasQbUser
        // can still be false after this call.
        save(QB_USER_ID, user.getId());
        save(QB_USER_LOGIN, user.getLogin());
        // A null full name puts nothing, so a full name saved for an earlier user stays in place
        // and getQbUser returns it with the new login.
        save(QB_USER_FULL_NAME, user.getFullName());
        if (user.getTags() != null) {
            // getItemsAsString returns the one string that getQbUser later splits at each comma
            // back into separate tags.
            save(QB_USER_TAGS, user.getTags().getItemsAsString());
        }
    }

    /**
     * Convenience method to check if there is a QBUser saved in this SharedPreferences
     *
     * @return True if there is a QBUser saved
     */
    public boolean hasQbUser() {
        // Login and ID must both be present; full name and tags are optional on read.
        return has(QB_USER_LOGIN) && has(QB_USER_ID);
    }

    /**
     * Retrieve the QBUser from this SharedPreferences object.
     *
     * @return The QBUser or null if none is saved
     */
    public QBUser getQbUser() {
        QBUser qbUser = null;
        if (hasQbUser()) {
            // The ID was stored through save, so this cast succeeds only if it was saved as an
            // Integer; a Long stored under this key throws ClassCastException here.
            Integer id = get(QB_USER_ID);
            String login = get(QB_USER_LOGIN);
            String fullName = get(QB_USER_FULL_NAME);
            String tagsString = get(QB_USER_TAGS);
            StringifyArrayList<String> tags = null;
            // Example: a stored "a,b" becomes the two tags "a" and "b". When no tag string is
            // stored, tags stays null and the user gets null tags.
            if (tagsString != null) {
                tags = new StringifyArrayList<>();
                tags.add(tagsString.split(","));
            }

            // The password is passed as null, so the rebuilt user carries only login, ID, full
            // name and tags.
            qbUser = new QBUser(login, null);
            qbUser.setId(id);
            qbUser.setFullName(fullName);
            qbUser.setTags(tags);
        }

        return qbUser;
    }

    /**
     * Remove the QBUser from this SharedPreferences object
     */
    public void removeQbUser() {
        // Each delete commits on its own, and keys that are already absent are skipped. Once login
        // or ID is gone, hasQbUser returns false.
        delete(QB_USER_ID);
        delete(QB_USER_LOGIN);
        delete(QB_USER_FULL_NAME);
        delete(QB_USER_TAGS);
    }

    /**
     * Save the LenaPerson in this SharedPreferences
     *
     * @param lenaPerson - The user to save
     */
    public void saveLenaPerson(LenaPerson lenaPerson) {
        // Each of the 37 save calls in this method commits separately. A getter that returns null
        // leaves the previously stored value under its key. Each getter's value must be a Boolean,
        // Integer, Float, Long, String, enum or null, or save throws partway through and the
        // earlier keys stay written.
        save(LENA_NAME, lenaPerson.getName());
        save(LENA_NAME_AUDIO_URL, lenaPerson.getNameAudioUrl());
        save(LENA_NAME_AUDIO_STORAGE_URI, lenaPerson.getNameAudioStorageUri());
        save(LENA_NAME_AUDIO_UPDATED_AT, lenaPerson.getNameAudioUpdatedAt());

        save(LENA_PROFESSION, lenaPerson.getProfession());
        save(LENA_PROFESSION_AUDIO_URL, lenaPerson.getProfessionAudioUrl());
        save(LENA_PROFESSION_AUDIO_STORAGE_URI, lenaPerson.getProfessionAudioStorageUri());
        save(LENA_PROFESSION_AUDIO_UPDATED_AT, lenaPerson.getProfessionAudioUpdatedAt());

        save(LENA_CITY, lenaPerson.getCity());
        save(LENA_CITY_AUDIO_URL, lenaPerson.getCityAudioUrl());
        save(LENA_CITY_AUDIO_STORAGE_URI, lenaPerson.getCityAudioStorageUri());
        save(LENA_CITY_AUDIO_UPDATED_AT, lenaPerson.getCityAudioUpdatedAt());

        // The photo, thumbnail and video groups each save three keys: URL, storage URI and
        // updated-at.
        save(LENA_PHOTO_URL, lenaPerson.getPhotoUrl());
        save(LENA_PHOTO_STORAGE_URI, lenaPerson.getPhotoStorageUri());
        save(LENA_PHOTO_UPDATED_AT, lenaPerson.getPhotoUpdatedAt());

        save(LENA_THUMBNAIL_URL, lenaPerson.getThumbnailUrl());
        save(LENA_THUMBNAIL_STORAGE_URI, lenaPerson.getThumbnailStorageUri());
        save(LENA_THUMBNAIL_UPDATED_AT, lenaPerson.getThumbnailUpdatedAt());

        save(LENA_VIDEO_URL, lenaPerson.getVideoUrl());
        save(LENA_VIDEO_STORAGE_URI, lenaPerson.getVideoStorageUri());
        save(LENA_VIDEO_UPDATED_AT, lenaPerson.getVideoUpdatedAt());

        // UID and username, together with the profile created-at value, decide hasLenaPerson. If
        // any of the three is null and was never stored before, getLenaPerson returns null.
        save(LENA_ID, lenaPerson.getId());
        save(LENA_UID, lenaPerson.getUid());
        save(LENA_USERNAME, lenaPerson.getUsername());

        save(LENA_PHONE_NAME, lenaPerson.getPhoneName());
        save(LENA_PHONE_NUMBER, lenaPerson.getPhoneNumber());
        save(LENA_LANGUAGE, lenaPerson.getLanguage());
        save(LENA_USERAGENT, lenaPerson.getUseragent());

        // These flags go through save, so their runtime type picks the put method; a Boolean value
        // is stored with putBoolean.
        save(LENA_CHAT_ENABLED, lenaPerson.isChatEnabled());
        save(LENA_CALL_ENABLED, lenaPerson.isCallEnabled());
        save(LENA_PAGE_PUBLIC, lenaPerson.isPagePublic());
        save(LENA_PHONE_NUMBER_VISIBLE, lenaPerson.isPhoneNumberVisible());

        save(LENA_AUDIO_ENABLED, lenaPerson.isAudioEnabled());
        save(LENA_LOW_BIRATE_MODE_ENABLED, lenaPerson.isLowBitrateModeEnabled());

        save(LENA_USER, lenaPerson.isLenaUser());
        save(LENA_PROFILE_CREATED_AT, lenaPerson.getProfileCreatedAt());
        save(LENA_PROFILE_UPDATED_AT, lenaPerson.getProfileUpdatedAt());
    }

    /**
     * Remove the LenaPerson from this SharedPreferences object
     */
    public void removeLenaPerson(LenaPerson lenaPerson) {
        // Each delete commits separately and skips keys that are absent. Removing UID, username
        // and created-at makes hasLenaPerson false, even if a later key failed to delete.
        delete(LENA_NAME);
        delete(LENA_NAME_AUDIO_URL);
        delete(LENA_NAME_AUDIO_STORAGE_URI);
        delete(LENA_NAME_AUDIO_UPDATED_AT);

        delete(LENA_PROFESSION);
        delete(LENA_PROFESSION_AUDIO_URL);
        delete(LENA_PROFESSION_AUDIO_STORAGE_URI);
        delete(LENA_PROFESSION_AUDIO_UPDATED_AT);

        delete(LENA_CITY);
        delete(LENA_CITY_AUDIO_URL);
        delete(LENA_CITY_AUDIO_STORAGE_URI);
        delete(LENA_CITY_AUDIO_UPDATED_AT);

        delete(LENA_PHOTO_URL);
        delete(LENA_PHOTO_STORAGE_URI);
        delete(LENA_PHOTO_UPDATED_AT);

        delete(LENA_THUMBNAIL_URL);
        delete(LENA_THUMBNAIL_STORAGE_URI);
        delete(LENA_THUMBNAIL_UPDATED_AT);

        delete(LENA_VIDEO_URL);
        delete(LENA_VIDEO_STORAGE_URI);
        delete(LENA_VIDEO_UPDATED_AT);

        delete(LENA_ID);
        delete(LENA_UID);
        delete(LENA_USERNAME);

        delete(LENA_PHONE_NAME);
        delete(LENA_PHONE_NUMBER);
        delete(LENA_LANGUAGE);
        delete(LENA_USERAGENT);

        delete(LENA_CHAT_ENABLED);
        delete(LENA_CALL_ENABLED);
        delete(LENA_PAGE_PUBLIC);
        delete(LENA_PHONE_NUMBER_VISIBLE);

        delete(LENA_AUDIO_ENABLED);
        delete(LENA_LOW_BIRATE_MODE_ENABLED);

        delete(LENA_USER);
        delete(LENA_PROFILE_CREATED_AT);
        delete(LENA_PROFILE_UPDATED_AT);
    }

    /**
     * Retrieve the LenaPerson from this SharedPreferences object.
     *
     * @return The LenaPerson or null if none is saved
     */
    public LenaPerson getLenaPerson() {
        LenaPerson lenaPerson = null;
        // The profile is rebuilt only when UID, username and created-at are all present; otherwise
        // this method returns null.
        if (hasLenaPerson()) {
            String uid = get(LENA_UID);
            String username = get(LENA_USERNAME);
            // The UID and username go to the constructor, and every other field is set through a
            // setter. Each get returns the stored object, or null for a key that was never saved,
            // and its cast to the setter's parameter type is unchecked.
            lenaPerson = new LenaPerson(uid, username);
            lenaPerson.setName(get(LENA_NAME));
            lenaPerson.setNameAudioUrl(get(LENA_NAME_AUDIO_URL));
            lenaPerson.setNameAudioStorageUri(get(LENA_NAME_AUDIO_STORAGE_URI));
            lenaPerson.setNameAudioUpdatedAt(get(LENA_NAME_AUDIO_UPDATED_AT));

            lenaPerson.setProfession(get(LENA_PROFESSION));
            lenaPerson.setProfessionAudioUrl(get(LENA_PROFESSION_AUDIO_URL));
            lenaPerson.setProfessionAudioStorageUri(get(LENA_PROFESSION_AUDIO_STORAGE_URI));
            lenaPerson.setProfessionAudioUpdatedAt(get(LENA_PROFESSION_AUDIO_UPDATED_AT));

            lenaPerson.setCity(get(LENA_CITY));
            lenaPerson.setCityAudioUrl(get(LENA_CITY_AUDIO_URL));
            lenaPerson.setCityAudioStorageUri(get(LENA_CITY_AUDIO_STORAGE_URI));
            lenaPerson.setCityAudioUpdatedAt(get(LENA_CITY_AUDIO_UPDATED_AT));

            lenaPerson.setPhotoUrl(get(LENA_PHOTO_URL));
            lenaPerson.setPhotoStorageUri(get(LENA_PHOTO_STORAGE_URI));
            lenaPerson.setPhotoUpdatedAt(get(LENA_PHOTO_UPDATED_AT));

            lenaPerson.setThumbnailUrl(get(LENA_THUMBNAIL_URL));
            lenaPerson.setThumbnailStorageUri(get(LENA_THUMBNAIL_STORAGE_URI));
            lenaPerson.setThumbnailUpdatedAt(get(LENA_THUMBNAIL_UPDATED_AT));

            lenaPerson.setVideoUrl(get(LENA_VIDEO_URL));
            lenaPerson.setVideoStorageUri(get(LENA_VIDEO_STORAGE_URI));
            lenaPerson.setVideoUpdatedAt(get(LENA_VIDEO_UPDATED_AT));

            // LENA_UID and LENA_USERNAME are not set again here, because the constructor already
            // received them.
            lenaPerson.setId(get(LENA_ID));
            lenaPerson.setPhoneName(get(LENA_PHONE_NAME));
            lenaPerson.setPhoneNumber(get(LENA_PHONE_NUMBER));
            lenaPerson.setLanguage(get(LENA_LANGUAGE));
            lenaPerson.setUseragent(get(LENA_USERAGENT));

            // A flag that was never saved comes back from get as null rather than false.
            lenaPerson.setChatEnabled(get(LENA_CHAT_ENABLED));
            lenaPerson.setCallEnabled(get(LENA_CALL_ENABLED));
            lenaPerson.setPagePublic(get(LENA_PAGE_PUBLIC));
            lenaPerson.setPhoneNumberVisible(get(LENA_PHONE_NUMBER_VISIBLE));

            lenaPerson.setAudioEnabled(get(LENA_AUDIO_ENABLED));
            lenaPerson.setLowBitrateModeEnabled(get(LENA_LOW_BIRATE_MODE_ENABLED));

            lenaPerson.setLenaUser(get(LENA_USER));
            // The created-at value here is non-null, because hasLenaPerson required this key
            // before the rebuild started.
            lenaPerson.setProfileCreatedAt(get(LENA_PROFILE_CREATED_AT));
            lenaPerson.setProfileUpdatedAt(get(LENA_PROFILE_UPDATED_AT));
        }

        return lenaPerson;
    }

    /**
     * Convenience method to check if there is a LenaPerson saved in this SharedPreferences
     *
     * @return True if there is a LenaPerson saved
     */
    public boolean hasLenaPerson() {
        // All three keys must be present. A profile saved while its created-at value was null is
        // not found, even if its other fields were written.
        return has(LENA_UID) && has(LENA_USERNAME) && has(LENA_PROFILE_CREATED_AT);
    }

    /**
     * Clear all data in this SharedPreferences
     */
    public void clearAllData() {
        // Clears the same whole file as clearAll but ignores the commit result, so callers cannot
        // tell whether the write succeeded.
        getEditor().clear().commit();
    }

    /**
     * Convenience method to get the editor object
     *
     * @return The SharedPreferences editor
     */
    private SharedPreferences.Editor getEditor() {
        // Returns a new Editor on each call; its changes reach storage only when commit or apply
        // is called on that same editor.
        return mSharedPreferences.edit();
    }

}
