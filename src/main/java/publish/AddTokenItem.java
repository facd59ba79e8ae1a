/*
 * Holds one token string, set only by the constructor and read back through getToken.
 */
package publish;

/**
 * A one-time token that opens the add-content page for the signed-in user.
 */
public class AddTokenItem {
    private String token;

    public AddTokenItem(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
