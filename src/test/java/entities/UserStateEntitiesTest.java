/*
 * Checks that deepEquals on both user-state entities compares sets by their elements, treats null
 * and empty sets alike, and returns false for any differing field, another class, a subclass or
 * null.
 */
package entities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import entities.common.PostVO;
import entities.common.UserProfileVO;
import entities.fb.FbUserStateEntity;
import entities.vk.VkUserStateEntity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

public class UserStateEntitiesTest {

    private static UserProfileVO profile(String id) {
        // Profiles differ only by the id and the name built from it, so two calls with the same id
        // give equal profiles.
        return new UserProfileVO(id, "Name " + id, null, "ru_RU", null, null, 1, null, null, "Vkontakte");
    }

    private final UserProfileVO me = profile("1");

    private final Set<UserProfileVO> friends = new LinkedHashSet<>(Arrays.asList(profile("2"), profile("3")));

    /**
     * The same profiles in reverse insertion order. LinkedHashSet keeps that order, so an equal
     * result shows that iteration order is ignored.
     */
    private final Set<UserProfileVO> friendsReversed = new LinkedHashSet<>(Arrays.asList(profile("3"), profile("2")));

    private final Set<PostVO> posts = Collections.singleton(new PostVO("10", "text", 2, null));

    @Test
    public void vkontakteDeepEquals() {
        VkUserStateEntity state = new VkUserStateEntity("1", "Vkontakte", me, friends, null, posts, null);

        // Null subscribers and likes are expected to equal new empty sets, and a fresh
        // profile("1") to equal me.
        assertTrue(state.deepEquals(new VkUserStateEntity("1", "Vkontakte", profile("1"), friendsReversed, new HashSet<>(), posts, new HashSet<>())));
        assertFalse(state.deepEquals(new VkUserStateEntity("1", "Vkontakte", me, Collections.singleton(profile("2")), null, posts, null)));
        assertFalse(state.deepEquals(new VkUserStateEntity("1", "Vkontakte", me, friends, null, Collections.singleton(new PostVO("10", "text", 3, null)), null)));
        assertFalse(state.deepEquals(new VkUserStateEntity("1", "Vkontakte", me, friends, null, posts, Collections.singleton("5"))));
        assertFalse(state.deepEquals(new VkUserStateEntity("1", "Vkontakte",
                new UserProfileVO("1", "Other name", null, "ru_RU", null, null, 1, null, null, "Vkontakte"), friends, null, posts, null)));
        // Same arguments but the Facebook entity class, which is expected to be unequal.
        assertFalse(state.deepEquals(new FbUserStateEntity("1", "Vkontakte", me, friends, null, posts, null)));
        // An anonymous subclass is expected to be unequal too, which an instanceof check would not
        // give.
        assertFalse(state.deepEquals(new VkUserStateEntity("1", "Vkontakte", me, friends, null, posts, null) { }));
    }

    @Test
    public void facebookDeepEquals() {
        FbUserStateEntity state = new FbUserStateEntity("1", "Facebook", me, friends, Collections.singleton(profile("4")), posts, Collections.singleton("5"));

        assertTrue(state.deepEquals(new FbUserStateEntity("1", "Facebook", profile("1"), friendsReversed, Collections.singleton(profile("4")), posts, Collections.singleton("5"))));
        // Null subscribers become an empty set, which differs from the singleton profile("4").
        assertFalse(state.deepEquals(new FbUserStateEntity("1", "Facebook", me, friends, null, posts, Collections.singleton("5"))));
        assertFalse(state.deepEquals(new FbUserStateEntity("2", "Facebook", me, friends, Collections.singleton(profile("4")), posts, Collections.singleton("5"))));
        // Null must give false rather than a NullPointerException.
        assertFalse(state.deepEquals(null));
    }
}
