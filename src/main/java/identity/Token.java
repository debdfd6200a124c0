package identity;

/**
 * The game account a call is made for. Its account id travels with every exception, so a failure
 * can be traced to the player.
 */
public class Token {

    private final String accountId;

    public Token(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

}
