/*
 * Checks that every SocialGrabber entry point rejects calls with ServiceException, for both
 * networks, while it is initialized with a null execution context; the exception comes from the
 * call itself, since no future is awaited.
 */
package helpers;

import static org.junit.Assert.assertThrows;

import constants.SocialNetworks;

import exceptions.ServiceException;

import identity.Token;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import scala.concurrent.ExecutionContext;

public class SocialGrabberTest {

    private final Token token = new Token("account-1");

    /**
     * SocialGrabber's initialization is static and shared with the other test classes in the JVM,
     * so the global context is restored after each test.
     */
    @After
    public void initializeAgain() {
        SocialGrabber.initialize(ExecutionContext.global());
    }

    @Test
    public void callsBeforeInitializeThrowServiceException() {
        // Initializing with null leaves SocialGrabber unusable until the @After method restores
        // it.
        SocialGrabber.initialize(null);

        assertThrows(ServiceException.class, () -> SocialGrabber.constructUserStateFromSocialNetworkWithAccessToken("t", SocialNetworks.Facebook, token));
        assertThrows(ServiceException.class, () -> SocialGrabber.constructUserStateFromSocialNetworkWithAccessTokenSync("t", SocialNetworks.Facebook, token));
        assertThrows(ServiceException.class, () -> SocialGrabber.constructUserStateFromSocialNetworkWithAccessTokenAndUserId("1", "t", SocialNetworks.Vkontakte, token));
        assertThrows(ServiceException.class, () -> SocialGrabber.checkPermissionsStatusFromSocialNetworkByAccessToken("t", SocialNetworks.Facebook, Arrays.asList("email"), token));
        assertThrows(ServiceException.class, () -> SocialGrabber.shareOnOwnWall(SocialNetworks.Vkontakte, "new_record", "en", "t", "1", 1, token));
        assertThrows(ServiceException.class, () -> SocialGrabber.shareOnFriendWall(SocialNetworks.Vkontakte, "new_record", "en", "t", "1", 1, "2", token));
        assertThrows(ServiceException.class, () -> SocialGrabber.shareOnFriendsWall(SocialNetworks.Vkontakte, "new_record", "en", "t", "1", 1, new String[]{"2"}, token));
    }
}
