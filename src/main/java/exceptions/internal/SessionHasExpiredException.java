/*
 * A public ServiceException subtype in the internal package, carrying a message and account id.
 */
package exceptions.internal;

import exceptions.ServiceException;

public class SessionHasExpiredException extends ServiceException {

    public SessionHasExpiredException(String message, String accountId) {
        super(message, accountId);
    }

}
