/*
 * Has no cause constructor, only a message and the account id.
 */
package exceptions;

public class SocialNetworkException extends ServiceException {

    public SocialNetworkException(String message, String accountId) {
        super(message, accountId);
    }

}
