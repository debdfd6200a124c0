package exceptions;

/**
 * Unchecked, so it can be thrown from code with no throws clause. Carries the account id of the
 * token the failed call was made for.
 */
public class ServiceException extends RuntimeException {

    private final String accountId;

    public ServiceException(String message, String accountId) {
        super(message);
        this.accountId = accountId;
    }

    public ServiceException(String message, Throwable cause, String accountId) {
        super(message, cause);
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

}
