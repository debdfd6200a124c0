/*
 * Declares every call a caller can make to one network. Each call takes the network access token,
 * plus a Token that names the game account for error reporting. Most calls come in pairs: one form
 * returns a scala Future, and its Sync form returns the value directly and declares throws
 * Exception, so its callers must handle a checked exception even though the library's own
 * exceptions are unchecked. A few calls have only one form.
 */
package entities.interfaces;

import identity.Token;

import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.concurrent.Future;

/**
 * Talks to one social network. The asynchronous methods give futures that fail with the
 * library's exceptions; the Sync forms wait for them. A network that does not serve a method
 * throws IllegalStateException.
 */
public interface NetworkProvider {

    Future<Map<String, Boolean>> checkPermissionsStatusByAccessToken(String socialNetworkAccessToken, List<String> permissions, Token token);

    Map<String, Boolean> checkPermissionsStatusByAccessTokenSync(String socialNetworkAccessToken, List<String> permissions, Token token) throws Exception;

    Future<Set<String>> fetchUserAllUserLikesByAccessToken(String socialNetworkAccessToken, Token token);

    Set<String> fetchUserAllUserLikesByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception;

    /**
     * Has no Future form, so it blocks the caller. With no throws clause, a failure can only leave
     * it as an unchecked exception.
     */
    Set<String> fetchUserAllUserLikesByUserId(String userId, String socialNetworkAccessToken, Token token);

    Future<UserProfile> fetchUserProfileByAccessToken(String socialNetworkAccessToken, Token token);

    UserProfile fetchUserProfileByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception;

    Future<UserProfile> fetchUserProfileByUserId(String userId, String socialNetworkAccessToken, Token token);

    UserProfile fetchUserProfileByUserIdSync(String userId, String socialNetworkAccessToken, Token token) throws Exception;

    Future<Set<Post>> fetchUserPostsFromOwnWallByAccessToken(String socialNetworkAccessToken, Token token);

    Set<Post> fetchUserPostsFromOwnWallByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception;

    Future<Set<Post>> fetchUserPostsFromFriendWallByUserId(String userId, String socialNetworkAccessToken, Token token);

    Set<Post> fetchUserPostsFromFriendWallByUserIdSync(String userId, String socialNetworkAccessToken, Token token) throws Exception;

    Future<Set<UserProfile>> fetchUserSubscribersByAccessToken(String socialNetworkAccessToken, Token token);

    Set<UserProfile> fetchUserSubscribersByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception;

    Future<Set<UserProfile>> fetchUserSubscribersByUserId(String userId, String socialNetworkAccessToken, Token token);

    Set<UserProfile> fetchUserSubscribersByUserIdSync(String userId, String socialNetworkAccessToken, Token token) throws Exception;

    Future<Set<UserProfile>> fetchUserFriendsByAccessToken(String socialNetworkAccessToken, Token token);

    Set<UserProfile> fetchUserFriendsByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception;

    /**
     * Like the likes lookup above, this is blocking only and declares no checked exception.
     */
    Set<UserProfile> fetchUserFriendsByUserId(String userId, String socialNetworkAccessToken, Token token);

    /**
     * Returns string pairs, not a Token. The Token argument carries only the game account id.
     */
    Future<Map<String, String>> extendSocialNetworkAccessToken(String sourceShortLivedToken, Token token);

    Map<String, String> extendSocialNetworkAccessTokenSync(String sourceShortLivedToken, Token token) throws Exception;

    Future<Void> shareOnFriendsWall(String eventCode, String locale, String socialNetworkAccessToken, String rank, int scores, String userId, Token token);

    /**
     * Takes several user ids yet returns one Future<Void>, so the caller sees a single success or
     * failure for all of them.
     */
    Future<Void> shareOnFriendsWall(String eventCode, String locale, String socialNetworkAccessToken, String rank, int scores, String[] userIds, Token token);

    Future<Void> shareOnOwnWall(String eventCode, String locale, String socialNetworkAccessToken, String rank, int scores, Token token);

}
