package ml.lenali.kunko.models;

/**
 * A contacts checking request holding only the username.
 */
public class LenaUsernameContact {

    private String username;

    public LenaUsernameContact() {
    }

    public LenaUsernameContact(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
