package ml.lenali.kunko.models;

/**
 * A user found among one's contacts: contacts/<number>/<username> and users/<uid>/contacts/<uid>.
 */
public class LenaUserContact {

    private String username;
    private String uid;

    public LenaUserContact() {
    }

    public LenaUserContact(String username, String uid) {
        this.username = username;
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
