/*
 * Drives the Facebook paths of SocialGrabber and of a Facebook NetworkProvider against the
 * SocialApiStub server, checking built user states, permission maps, shares, extended tokens and
 * error types. StandIn.start must run first, from @BeforeClass, because it points the Facebook
 * settings at the server and initializes SocialGrabber. Future results go through StandIn.await,
 * which rethrows a failed future's exception, so assertThrows sees the library's own exception
 * types. The static helpers reduce profiles, posts and comments to ids and texts, and
 * VkontakteJobsTest shares them.
 */
package helpers;

import static helpers.StandIn.TOKEN;
import static helpers.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import constants.SocialNetworks;

import entities.common.PostVO;
import entities.common.UserProfileVO;
import entities.fb.FbUserStateEntity;
import entities.interfaces.Comment;
import entities.interfaces.NetworkProvider;
import entities.interfaces.UserState;

import exceptions.ForbiddenException;
import exceptions.NotEnoughPermissionsException;
import exceptions.SocialNetworkException;
import exceptions.internal.SessionHasExpiredException;

import helpers.inside.NetworkProviderFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import scala.concurrent.ExecutionContext;

public class FacebookJobsTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    /**
     * Compares profiles by id as a set, so order and repeated ids do not matter.
     */
    static Set<String> ids(Set<UserProfileVO> profiles) {
        return profiles.stream().map(UserProfileVO::getId).collect(Collectors.toSet());
    }

    /**
     * Collectors.toMap throws IllegalStateException on a repeated post id, so a state holding one
     * post twice fails the test instead of being merged.
     */
    static Map<String, PostVO> postsById(UserState state) {
        return state.getPosts().stream().collect(Collectors.toMap(PostVO::getPostId, post -> post));
    }

    /**
     * A set ignores comment order and collapses identical texts.
     */
    static Set<String> texts(PostVO post) {
        return post.getComments().stream().map(Comment::getText).collect(Collectors.toSet());
    }

    private static UserState state(String accessToken) throws Exception {
        return await(SocialGrabber.constructUserStateFromSocialNetworkWithAccessToken(accessToken, SocialNetworks.Facebook, TOKEN));
    }

    /**
     * Expects only the owner's own recent posts, keyed by post id, with their like counts and
     * comment texts, plus the ids of all objects the user liked.
     */
    @Test
    public void ownStateHasProfileFriendsSubscribersRecentOwnPostsWithCommentsAndLikes() throws Exception {
        UserState state = state("fb-alice");

        assertTrue(state instanceof FbUserStateEntity);
        assertEquals("100001", state.getSocialNetworkUserId());
        assertEquals("Alice Smith", state.getMe().getName());
        assertEquals("alice@example.com", state.getMe().getEmail());
        assertEquals(2, state.getMe().getFriendCount());
        assertEquals(new HashSet<>(Arrays.asList("100002", "100003")), ids(state.getFriends()));
        assertEquals(new HashSet<>(Arrays.asList("100004")), ids(state.getSubscribers()));
        // 100001_3 was written by a friend and 100001_4 is older than 90 days.
        Map<String, PostVO> posts = postsById(state);
        assertEquals(new HashSet<>(Arrays.asList("100001_1", "100001_2")), posts.keySet());
        assertEquals(3, posts.get("100001_1").getLikes());
        assertEquals(new HashSet<>(Arrays.asList("Well done!", "See you in the game")), texts(posts.get("100001_1")));
        assertTrue(posts.get("100001_2").getComments().isEmpty());
        assertEquals(new HashSet<>(Arrays.asList("501", "502", "503")), state.getAllLikedObjectId());
    }

    /**
     * deepEquals must hold between the blocking state and the future-based state built from the
     * same token.
     */
    @Test
    public void syncStateEqualsTheAsynchronousOne() throws Exception {
        UserState sync = SocialGrabber.constructUserStateFromSocialNetworkWithAccessTokenSync("fb-alice", SocialNetworks.Facebook, TOKEN);

        assertEquals("Alice Smith", sync.getMe().getName());
        assertTrue(sync.deepEquals(state("fb-alice")));
    }

    /**
     * Loading another user with the caller's token is expected to leave friends and liked ids
     * empty while profile, subscribers and posts are still filled.
     */
    @Test
    public void friendStateHasProfileSubscribersAndPostsButNoFriendsOrLikes() throws Exception {
        UserState state = await(SocialGrabber.constructUserStateFromSocialNetworkWithAccessTokenAndUserId("100002", "fb-alice", SocialNetworks.Facebook, TOKEN));

        assertEquals("100002", state.getSocialNetworkUserId());
        assertEquals("Bob Brown", state.getMe().getName());
        assertTrue(state.getFriends().isEmpty());
        assertTrue(state.getAllLikedObjectId().isEmpty());
        assertEquals(new HashSet<>(Arrays.asList("100003", "100004")), ids(state.getSubscribers()));
        Map<String, PostVO> posts = postsById(state);
        assertEquals(new HashSet<>(Arrays.asList("100002_1")), posts.keySet());
        assertEquals(new HashSet<>(Arrays.asList("Congratulations")), texts(posts.get("100002_1")));
    }

    /**
     * Each permission is judged on its own: the read-only token is expected to grant read_stream
     * only, and the two refusals do not change its true.
     */
    @Test
    public void permissionsAreReportedOneByOne() throws Exception {
        Map<String, Boolean> status = await(SocialGrabber.checkPermissionsStatusFromSocialNetworkByAccessToken(
                "fb-alice-read-only", SocialNetworks.Facebook, Arrays.asList("read_stream", "user_likes", "publish_actions"), TOKEN));

        Map<String, Boolean> expected = new HashMap<>();
        expected.put("read_stream", true);
        expected.put("user_likes", false);
        expected.put("publish_actions", false);
        assertEquals(expected, status);
    }

    /**
     * Both shares are awaited in turn before the state is read. The en locale yields the formatted
     * score and rank text and de yields an empty message; the set must hold exactly these two, so
     * no other recent own post of this user may exist.
     */
    @Test
    public void shareOnOwnWallPostsTheMessageInTheLocaleOrNoneInAnother() throws Exception {
        await(SocialGrabber.shareOnOwnWall(SocialNetworks.Facebook, "new_record", "en", "fb-dan", "3", 120, TOKEN));
        await(SocialGrabber.shareOnOwnWall(SocialNetworks.Facebook, "new_record", "de", "fb-dan", "4", 130, TOKEN));

        Set<String> messages = state("fb-dan").getPosts().stream().map(PostVO::getMessage).collect(Collectors.toSet());
        assertEquals(new HashSet<>(Arrays.asList("I scored 120 points and took rank 3!", "")), messages);
    }

    /**
     * The extended token is used to fetch the profile, which proves it works; the blocking methods
     * then repeat this with an extended token of their own.
     */
    @Test
    public void extendedTokenIsIssuedAndWorks() throws Exception {
        NetworkProvider provider = NetworkProviderFactory.createProvider(SocialNetworks.Facebook, ExecutionContext.global());

        Map<String, String> extended = await(provider.extendSocialNetworkAccessToken("fb-alice", TOKEN));
        assertEquals("5183999", extended.get("expires"));
        assertEquals("Alice Smith", await(provider.fetchUserProfileByAccessToken(extended.get("access_token"), TOKEN)).getName());

        Map<String, String> extendedSync = provider.extendSocialNetworkAccessTokenSync("fb-alice", TOKEN);
        assertEquals("Alice Smith", provider.fetchUserProfileByAccessTokenSync(extendedSync.get("access_token"), TOKEN).getName());
    }

    /**
     * An expired session keeps TOKEN's account id, an unknown token is forbidden, sharing without
     * publish rights lacks permissions, and a failed extension is a plain SocialNetworkException.
     * The friend-wall shares on Facebook are not awaited, so the IllegalArgumentException must
     * come from the call itself.
     */
    @Test
    public void errorsBecomeTheLibrarysExceptions() throws Exception {
        SessionHasExpiredException expired = assertThrows(SessionHasExpiredException.class, () -> state("fb-alice-expired"));
        assertEquals("account-42", expired.getAccountId());
        assertThrows(ForbiddenException.class, () -> state("no-such-token"));
        assertThrows(NotEnoughPermissionsException.class, () -> await(
                SocialGrabber.shareOnOwnWall(SocialNetworks.Facebook, "new_record", "en", "fb-alice-read-only", "1", 10, TOKEN)));
        assertThrows(SocialNetworkException.class, () -> await(NetworkProviderFactory
                .createProvider(SocialNetworks.Facebook, ExecutionContext.global()).extendSocialNetworkAccessToken("no-such-token", TOKEN)));
        assertThrows(IllegalArgumentException.class, () -> SocialGrabber.shareOnFriendsWall(
                SocialNetworks.Facebook, "new_record", "en", "fb-alice", "1", 10, new String[]{"100002"}, TOKEN));
        assertThrows(IllegalArgumentException.class, () -> SocialGrabber.shareOnFriendWall(
                SocialNetworks.Facebook, "new_record", "en", "fb-alice", "1", 10, "100002", TOKEN));
    }
}
