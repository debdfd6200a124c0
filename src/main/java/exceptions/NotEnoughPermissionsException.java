/*
 * Carries the same message and account id as ServiceException; only its type differs.
 */
package exceptions;

public class NotEnoughPermissionsException extends ServiceException {

    public NotEnoughPermissionsException(String message, String accountId) {
        super(message, accountId);
    }

}
