/*
 * Builds Firebase Realtime Database references for the app, each a child of the kunko node that
 * getBaseRef() returns, and also returns plain relative path strings. The per-user getters go
 * through getCurrentUserId(), which gives the id saved under lena_uid in LenaliUserPreference, and
 * only while FirebaseAuth reports a signed-in user. When that id is null those getters return null
 * instead of a reference, so callers must check the result. The three notification getters also
 * mark their node with keepSynced(true) on every call. The class has no fields, and each reference
 * getter builds its reference anew per call.
 */
package ml.lenali.kunko;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import ml.lenali.kunko.user.LenaliUserPreference;

/**
 * Kunko centric Firebase data. Everything lives under a single root node
 * which serves as a top level schema.
 * Firebase database nodes (1st level kinda schema) are:
 * <p>
 * --|-kunko/
 * --users/
 * --chats/
 * --blocked/
 * --invites/
 * --contacts/
 * --groups/
 * --muted/
 * --user_messages/
 * --posts/
 * --comments/
 * --feed/
 * --group-users/
 * --likes/
 * --viewed/
 * --followers/
 * --people/
 * --groups/
 * --chats/
 * --username/
 * --login/
 * --contacts/
 * --locations/
 * --token/
 * --registrationTokens/
 * --notificationRequests/
 * --call/
 * --chat/
 * --contact/
 * --sync/
 * --typing/
 * --follow/
 * --alert/
 * --broadcast/
 * --commands/
 */
public class FirebaseUtil {

    // Base root node
    public static DatabaseReference getBaseRef() {
        // Every other reference in this class descends from this one, so changing the root moves
        // all of them. FirebaseDatabase.getInstance() uses the default app's database.
        return  FirebaseDatabase.getInstance().getReference().child("kunko");
    }

    // Lena user id stored in the preferences, only while a Firebase user is signed in
    public static String getCurrentUserId() {
        // Both conditions must hold: a signed-in Firebase user and a stored lena_uid. The id
        // returned is the preference value, not the Firebase auth uid, so the users/<id> paths
        // below are keyed by it. Example: signed in with lena_uid stored, this returns that stored
        // string; signed out, it returns null even if lena_uid is still stored.
        if (getWorkingCurrentUserId() != null && LenaliUserPreference.getInstance().has("lena_uid")) {
            return (String) LenaliUserPreference.getInstance().get("lena_uid");
        }
        return null;
    }
    
    /**
     * Returns the Firebase auth uid of the signed-in user, or null when nobody is signed in.
     * getCurrentUserId() uses it only as a signed-in check.
     */
    public static String getWorkingCurrentUserId() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null)
            return user.getUid();
        else
            return null;
    }

    public static DatabaseReference getUserNotificationTokensRef() {
        // Here and in the per-user getters below, firebaseId holds the lena_uid preference value.
        // A null id gives a null reference rather than a path with a null child.
        String firebaseId = getCurrentUserId();
        if (firebaseId != null) {
            return getBaseRef().child("users").child(firebaseId).child("notificationTokens");
        }
        return null;
    }

    public static DatabaseReference getLocationsRef() {
        return getBaseRef().child("locations");
    }
    public static DatabaseReference getGeoFireRef() {
        return getBaseRef().child("geofire");
    }
    public static DatabaseReference getRegistrationTokensRef() {
        return getBaseRef().child("registrationTokens");
    }

    // Notification Requests root level
    public static DatabaseReference getNotificationRequestsRef() {
        return getBaseRef().child("notificationRequests");
    }
    public static DatabaseReference getCallNotificationRequestsRef() {
        // child() accepts a slash-separated path, so this resolves to
        // kunko/notificationRequests/call, a child of getNotificationRequestsRef(). The getters
        // below do the same for chat, contact, sync, typing, follow and alert.
        return getBaseRef().child("notificationRequests/call");
    }
    public static DatabaseReference getChatNotificationRequestsRef() {
        return getBaseRef().child("notificationRequests/chat");
    }
    public static DatabaseReference getContactNotificationRequestsRef() {
        return getBaseRef().child("notificationRequests/contact");
    }
    public  static DatabaseReference getSyncNotificationRequestsRef() { return getBaseRef().child("notificationRequests/sync"); }
    public static DatabaseReference getTypingNotificationRequestsRef() {
        return getBaseRef().child("notificationRequests/typing");
    }
    public static DatabaseReference getFollowNotificationRequestsRef() {
        return getBaseRef().child("notificationRequests/follow");
    }
    public static DatabaseReference getAlertNotificationRequestsRef() {
        return getBaseRef().child("notificationRequests/alert");
    }


    // Users root level
    public static DatabaseReference getUsersRef() { return getBaseRef().child("users"); }
    public static DatabaseReference getCurrentUserRef() {
        String firebaseId = getCurrentUserId();
        if (firebaseId != null) {
            // Resolves to kunko/users/<id>. Most of the per-user getters that follow add one more
            // segment under this same node.
            return getBaseRef().child("users").child(firebaseId);
        }
        return null;
    }

    // Group User Root level
    public static DatabaseReference getGroupUsersRef() {
        // group-users is a root-level node, separate from the per-user groups list that
        // getCurrentUserGroupsRef() returns.
        return getBaseRef().child("group-users");
    }
    public static DatabaseReference getCurrentUserGroupsRef() {
        String firebaseId = getCurrentUserId();
        if (firebaseId != null) {
            return getBaseRef().child("users").child(firebaseId).child("groups");
        }
        return null;
    }

    public static DatabaseReference getCurrentUserChatsRef() {
        String firebaseId = getCurrentUserId();
        if (firebaseId != null) {
            return getBaseRef().child("users").child(firebaseId).child("chats");
        }
        return null;
    }

    public static DatabaseReference getCurrentUserInvitesRef() {
        String firebaseId = getCurrentUserId();
        if (firebaseId != null) {
            return getBaseRef().child("users").child(firebaseId).child("invites");
        }
        return null;
    }

    // Muted and blocked Users
    public static DatabaseReference getCurrentUserMutedRef() {
        String firebaseId = getCurrentUserId();
        if (firebaseId != null) {
            return getBaseRef().child("users").child(firebaseId).child("muted");
        }
        return null;
    }

    public static DatabaseReference getCurrentUserBlockedRef() {
        String firebaseId = getCurrentUserId();
        if (firebaseId != null) {
            return getBaseRef().child("users").child(firebaseId).child("blocked");
        }
        return null;
    }

    // Call notification Requests
    public static DatabaseReference getCurrentUserCallNotifRef() {
        String firebaseId = getCurrentUserId();
        if (firebaseId != null) {
            // keepSynced(true) applies to the database location, not to this one reference object,
            // so the fresh reference returned on the next line points at the same kept-synced
            // node.
            getBaseRef().child("users").child(firebaseId).child("call-notif").keepSynced(true);
            return getBaseRef().child("users").child(firebaseId).child("call-notif");
        }
        return null;
    }

    public static DatabaseReference getCurrentUserChatNotifRef() {
        String firebaseId = getCurrentUserId();
        if (firebaseId != null) {
            // Same keepSynced step as the call node, here for chat-notif.
            getBaseRef().child("users").child(firebaseId).child("chat-notif").keepSynced(true);
            return getBaseRef().child("users").child(firebaseId).child("chat-notif");
        }
        return null;
    }

    public static DatabaseReference getCurrentUserNewContactNotifRef() {
        String firebaseId = getCurrentUserId();
        if (firebaseId != null) {
            // Same step for new-contact-notif. getCurrentUserNewContactRef() below points at
            // new-contact, a different node, and does not keep it synced.
            getBaseRef().child("users").child(firebaseId).child("new-contact-notif").keepSynced(true);
            return getBaseRef().child("users").child(firebaseId).child("new-contact-notif");
        }
        return null;
    }

    public static DatabaseReference getCurrentUserNewContactRef() {
        String firebaseId = getCurrentUserId();
        if (firebaseId != null) {
            return getBaseRef().child("users").child(firebaseId).child("new-contact");
        }
        return null;
    }

    public static DatabaseReference getCurrentUserMustFollowRef() {
        String firebaseId = getCurrentUserId();
        if (firebaseId != null) {
            return getBaseRef().child("users").child(firebaseId).child("mustFollow");
        }
        return null;
    }

    public static DatabaseReference getCurrentUserFollowingRef() {
        String firebaseId = getCurrentUserId();
        if (firebaseId != null) {
            return getBaseRef().child("users").child(firebaseId).child("following");
        }
        return null;
    }

    public static DatabaseReference getCurrentUserPostsRef() {
        String firebaseId = getCurrentUserId();
        if (firebaseId != null) {
            return getBaseRef().child("users").child(firebaseId).child("posts");
        }
        return null;
    }

    public static DatabaseReference getCurrentUserFeedRef() {
        String firebaseId = getCurrentUserId();
        if (firebaseId != null) {
            // Unlike the users/<id> getters, the feed sits at root level as kunko/feed/<id>, the
            // same node as getFeedRef().child(id).
            return getBaseRef().child("feed").child(firebaseId);
        }
        return null;
    }

    public static DatabaseReference getPostsRef() {
        return getBaseRef().child("posts");
    }

    // People
    public static DatabaseReference getPeopleRef() {
        return getBaseRef().child("people");
    }

    // People Node
    public static DatabaseReference getCurrentPeopleRef() {
        String firebaseId = getCurrentUserId();
        if (firebaseId != null) {
            // People are keyed at kunko/people/<id>, the current user's child of getPeopleRef().
            return getBaseRef().child("people").child(firebaseId);
        }
        return null;
    }
    // Groups
    public static DatabaseReference getGroupsRef() {
        return getBaseRef().child("groups");
    }
    public static DatabaseReference getUsernameRef() {
        return getBaseRef().child("username");
    }
    public static DatabaseReference getLoginRef() {
        return getBaseRef().child("login");
    }
    public static DatabaseReference getContactsRef() {
        return getBaseRef().child("contacts");
    }
    public static DatabaseReference getContactsCheckingRequestsRef() {
        return getBaseRef().child("contactsCheckingRequests");
    }
    public static DatabaseReference getContactsToCheckRef() {
        return getBaseRef().child("contactsToCheck");
    }
    public static DatabaseReference getCurrentUserContactsGroupRef() {
        String firebaseId = getCurrentUserId();
        if (firebaseId != null) {
            // There are two different contact nodes: this one is the root-level
            // kunko/contacts/<id>, while getCurrentUserContactsRef() below is
            // kunko/users/<id>/contacts.
            return getBaseRef().child("contacts").child(firebaseId);
        }
        return null;
    }

    public static DatabaseReference getCurrentUserContactsRef() {
        String firebaseId = getCurrentUserId();
        if (firebaseId != null) {
            return getBaseRef().child("users").child(firebaseId).child("contacts");
        }
        return null;
    }

    // Comments
    public static DatabaseReference getCommentsRef() {
        return getBaseRef().child("comments");
    }

    public static DatabaseReference getChatsRef() {
        return getBaseRef().child("chats");
    }

    public static DatabaseReference getFeedRef() {
        return getBaseRef().child("feed");
    }

    // Likes
    public static DatabaseReference getLikesRef() {
        return getBaseRef().child("likes");
    }

    public static DatabaseReference getViewedRef() {
        return getBaseRef().child("viewed");
    }
    public static DatabaseReference getSharesRef() {
        return getBaseRef().child("shares");
    }

    // Followers
    public static DatabaseReference getFollowersRef() {
        return getBaseRef().child("followers");
    }

    // Database Paths
    public static String getUsersPath() {
        // The path getters return strings relative to the kunko root, without the kunko segment
        // that getBaseRef() adds. Each ends in a slash, so a key appended directly forms a child
        // path; for example, getUsersPath() + "abc" gives users/abc.
        return "users/";
    }

    public static String getContactsPath() {
        return "contacts/";
    }

    public static String getContactsToCheckPath() {
        return "contactsToCheck/";
    }

    public static String getGroupsPath() {
        return "groups/";
    }

    public static String getGroupUsersPath() {
        return "group-users/";
    }

    public static String getCommentsPath() {
        return "comments/";
    }

    public static String getPostsPath() {
        return "posts/";
    }

    public static String getChatsPath() {
        return "chats/";
    }

    public static String getLikesPath() {
        return "likes/";
    }

    public static String getViewedPath() {
        return "viewed/";
    }

    public static String getPeoplePath() {
        return "people/";
    }

    public static String getUsernamePath() {
        return "username/";
    }

    public static String getLoginPath() {
        return "login/";
    }
}
