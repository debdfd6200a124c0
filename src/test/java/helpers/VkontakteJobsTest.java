/*
 * Exercises the Vkontakte side of SocialGrabber and NetworkProviderFactory against the
 * SocialApiStub server, reusing the Facebook test's helpers along with StandIn's TOKEN and await.
 * Unlike the Facebook tests, it keeps the server instance, so the share tests can read a wall
 * straight from the server with vkWall and count what a share wrote there. Shares persist for the
 * server's lifetime, so the expected counts hold only if each text and author pair is written once
 * per run.
 */
package helpers;

import static helpers.FacebookJobsTest.ids;
import static helpers.FacebookJobsTest.postsById;
import static helpers.FacebookJobsTest.texts;
import static helpers.StandIn.TOKEN;
import static helpers.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import apistub.SocialApiStub;

import constants.SocialNetworks;

import entities.common.PostVO;
import entities.interfaces.NetworkProvider;
import entities.interfaces.UserState;
import entities.vk.VkUserStateEntity;

import exceptions.SocialNetworkException;
import exceptions.internal.SessionHasExpiredException;

import helpers.inside.NetworkProviderFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import scala.concurrent.ExecutionContext;

public class VkontakteJobsTest {

    /**
     * Set by startStandIn; postsOnWall reads walls through it.
     */
    private static SocialApiStub stub;

    @BeforeClass
    public static void startStandIn() throws Exception {
        stub = StandIn.start();
    }

    private static UserState state(String accessToken) throws Exception {
        return await(SocialGrabber.constructUserStateFromSocialNetworkWithAccessToken(accessToken, SocialNetworks.Vkontakte, TOKEN));
    }

    /**
     * How many posts on the wall have the text and were written by the user.
     */
    private static int postsOnWall(String wallOwner, String text, String from) throws Exception {
        // vkWall returns a copy, so counting cannot disturb the server's data.
        JSONArray wall = stub.vkWall(wallOwner);
        int count = 0;
        for (int i = 0; i < wall.length(); i++) {
            JSONObject post = wall.getJSONObject(i);
            // A post counts only when its text, its author and the attached game link all match;
            // getString throws JSONException on a post lacking any of the three fields.
            if (post.getString("text").equals(text) && post.getString("from").equals(from)
                    && post.getString("attachments").equals("https://example.com/game")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Unlike Facebook, VK post ids are plain numbers without the owner prefix, and the user's
     * liked ids are expected to be empty.
     */
    @Test
    public void ownStateHasProfileFriendsFollowersAndRecentOwnPostsWithComments() throws Exception {
        UserState state = state("vk-ivan");

        assertTrue(state instanceof VkUserStateEntity);
        assertEquals("2001", state.getSocialNetworkUserId());
        assertEquals("Ivan Petrov", state.getMe().getName());
        assertEquals("male", state.getMe().getGender());
        assertEquals(2, state.getMe().getFriendCount());
        assertEquals(new HashSet<>(Arrays.asList("2002", "2003")), ids(state.getFriends()));
        assertEquals(new HashSet<>(Arrays.asList("2004")), ids(state.getSubscribers()));
        // Post 1 is older than 90 days and post 4 was written by a friend.
        Map<String, PostVO> posts = postsById(state);
        assertEquals(new HashSet<>(Arrays.asList("2", "3", "5")), posts.keySet());
        assertEquals(4, posts.get("2").getLikes());
        assertEquals(new HashSet<>(Arrays.asList("Well done!", "Keep going")), texts(posts.get("2")));
        assertEquals(new HashSet<>(Arrays.asList("See you")), texts(posts.get("5")));
        assertTrue(posts.get("3").getComments().isEmpty());
        assertTrue(state.getAllLikedObjectId().isEmpty());
    }

    /**
     * For another user, VK is expected to return the friend list as well, whereas the Facebook
     * counterpart expects none.
     */
    @Test
    public void stateOfAnotherUser() throws Exception {
        UserState state = await(SocialGrabber.constructUserStateFromSocialNetworkWithAccessTokenAndUserId("2002", "vk-ivan", SocialNetworks.Vkontakte, TOKEN));

        assertEquals("Maria Ivanova", state.getMe().getName());
        assertEquals("female", state.getMe().getGender());
        assertEquals(new HashSet<>(Arrays.asList("2001")), ids(state.getFriends()));
        assertEquals(new HashSet<>(Arrays.asList("2003", "2004")), ids(state.getSubscribers()));
        Map<String, PostVO> posts = postsById(state);
        assertEquals(new HashSet<>(Arrays.asList("1")), posts.keySet());
        assertEquals(new HashSet<>(Arrays.asList("Congratulations")), texts(posts.get("1")));
    }

    /**
     * Results are all or nothing per token. With the server's bits, friends, wall and offline add
     * up to 2 + 8192 + 65536 = 73730, and photos makes it 73734. That vk-anna still passes shows
     * the check tests for the required bits, not for an exact mask. vk-ivan-no-offline lacks one
     * required bit, which turns all three false.
     */
    @Test
    public void permissionsAreAllGrantedOnlyWhenTheMaskHoldsTheRequiredRights() throws Exception {
        List<String> permissions = Arrays.asList("friends", "wall", "offline");

        Map<String, Boolean> granted = await(SocialGrabber.checkPermissionsStatusFromSocialNetworkByAccessToken("vk-ivan", SocialNetworks.Vkontakte, permissions, TOKEN));
        assertEquals(3, granted.size());
        assertTrue(granted.values().stream().allMatch(value -> value));

        // vk-anna also granted photos.
        Map<String, Boolean> more = await(SocialGrabber.checkPermissionsStatusFromSocialNetworkByAccessToken("vk-anna", SocialNetworks.Vkontakte, permissions, TOKEN));
        assertEquals(3, more.size());
        assertTrue(more.values().stream().allMatch(value -> value));

        Map<String, Boolean> partial = await(SocialGrabber.checkPermissionsStatusFromSocialNetworkByAccessToken("vk-ivan-no-offline", SocialNetworks.Vkontakte, permissions, TOKEN));
        assertEquals(3, partial.size());
        assertTrue(partial.values().stream().noneMatch(value -> value));
    }

    /**
     * Checks the share twice: directly on the server's wall, with the user as author, and through
     * a freshly built state whose posts must include the Russian message.
     */
    @Test
    public void shareOnOwnWallShowsInALaterState() throws Exception {
        await(SocialGrabber.shareOnOwnWall(SocialNetworks.Vkontakte, "new_record", "ru", "vk-anna", "2", 150, TOKEN));

        assertEquals(1, postsOnWall("2004", "Я набрал 150 очков и занял место 2!", "2004"));
        assertTrue(state("vk-anna").getPosts().stream().anyMatch(post -> post.getMessage().equals("Я набрал 150 очков и занял место 2!")));

        // A locale with no message posts the link alone.
        await(SocialGrabber.shareOnOwnWall(SocialNetworks.Vkontakte, "new_record", "de", "vk-anna", "2", 150, TOKEN));
        assertEquals(1, postsOnWall("2004", "", "2004"));
    }

    /**
     * The post lands on the friend's wall, 2003, with the sharer, 2004, as its author.
     */
    @Test
    public void shareOnFriendWall() throws Exception {
        await(SocialGrabber.shareOnFriendWall(SocialNetworks.Vkontakte, "new_record", "en", "vk-anna", "5", 160, "2003", TOKEN));

        assertEquals(1, postsOnWall("2003", "I scored 160 points and took rank 5!", "2004"));
    }

    /**
     * Of 25 target ids, 24 repeat 2003 and the last is 2002. Twenty-four posts on 2003 and none on
     * 2002 show that only the first 24 ids are used and that duplicates are not merged.
     */
    @Test
    public void shareOnFriendsWallsReachesAtMost24() throws Exception {
        String[] userIds = new String[25];
        Arrays.fill(userIds, "2003");
        userIds[24] = "2002";

        await(SocialGrabber.shareOnFriendsWall(SocialNetworks.Vkontakte, "new_record", "en", "vk-ivan", "7", 170, userIds, TOKEN));

        assertEquals(24, postsOnWall("2003", "I scored 170 points and took rank 7!", "2001"));
        assertEquals(0, postsOnWall("2002", "I scored 170 points and took rank 7!", "2001"));
    }

    /**
     * Fetches one profile from the token alone and another by user id with the same token.
     */
    @Test
    public void providerFetchesProfilesByTokenAndById() throws Exception {
        NetworkProvider provider = NetworkProviderFactory.createProvider(SocialNetworks.Vkontakte, ExecutionContext.global());

        assertEquals("Ivan Petrov", await(provider.fetchUserProfileByAccessToken("vk-ivan", TOKEN)).getName());
        assertEquals("Oleg Sidorov", await(provider.fetchUserProfileByUserId("2003", "vk-ivan", TOKEN)).getName());
    }

    /**
     * VK error 5 for the expired token becomes SessionHasExpiredException, and the unknown user
     * 9999 gets error 113 from the server and surfaces as SocialNetworkException. The blocking
     * state builder is expected to throw IllegalStateException for VK directly, with no future
     * involved.
     */
    @Test
    public void errorsBecomeTheLibrarysExceptions() {
        assertThrows(SessionHasExpiredException.class, () -> state("vk-ivan-expired"));
        assertThrows(SocialNetworkException.class, () -> await(SocialGrabber.constructUserStateFromSocialNetworkWithAccessTokenAndUserId(
                "9999", "vk-ivan", SocialNetworks.Vkontakte, TOKEN)));
        assertThrows(IllegalStateException.class, () -> SocialGrabber.constructUserStateFromSocialNetworkWithAccessTokenSync(
                "vk-ivan", SocialNetworks.Vkontakte, TOKEN));
    }
}
