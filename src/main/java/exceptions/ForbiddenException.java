/*
 * Adds no state; its type alone separates it from other ServiceExceptions.
 */
package exceptions;

public class ForbiddenException extends ServiceException {

    public ForbiddenException(String message, String accountId) {
        super(message, accountId);
    }

}
