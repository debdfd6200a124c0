/*
 * Hands a four-thread pool to SocialGrabber, builds the player's state for one network, waits up
 * to thirty seconds and prints it.
 */
package example;

import constants.SocialNetworks;

import entities.interfaces.UserState;

import helpers.SocialGrabber;

import identity.Token;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import scala.concurrent.Await;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * Does the game server's part: builds one player's state and prints it.
 * Arguments: Facebook|Vkontakte ACCESS_TOKEN [FRIEND_ID]
 */
public class SocialStateExample {

    public static void main(String[] args) throws Exception {
        ExecutorService executor = Executors.newFixedThreadPool(4);
        try {
            SocialGrabber.initialize(ExecutionContext.fromExecutorService(executor));
            Token token = new Token("example-account");
            // valueOf is case-sensitive, so "facebook" throws IllegalArgumentException. Fewer than
            // two arguments throw ArrayIndexOutOfBoundsException.
            SocialNetworks network = SocialNetworks.valueOf(args[0]);
            // With a third argument, the friend id is passed first and the access token second,
            // the reverse of the command-line order.
            Future<UserState> state = args.length > 2
                    ? SocialGrabber.constructUserStateFromSocialNetworkWithAccessTokenAndUserId(args[2], args[1], network, token)
                    : SocialGrabber.constructUserStateFromSocialNetworkWithAccessToken(args[1], network, token);
            System.out.println(Await.result(state, Duration.create(30, TimeUnit.SECONDS)));
        } finally {
            // Without shutdown, the pool's non-daemon threads would keep the JVM running after
            // main returns.
            executor.shutdown();
        }
    }

}
