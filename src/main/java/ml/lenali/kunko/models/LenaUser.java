package ml.lenali.kunko.models;

/**
 * A user's own node: users/<uid>.
 */
public class LenaUser {

    private String uid;
    private String username;

    public LenaUser() {
    }

    public LenaUser(String uid, String username) {
        this.uid = uid;
        this.username = username;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }
}
