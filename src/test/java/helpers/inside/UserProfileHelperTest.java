/*
 * Parses profile JSON of both networks through UserProfileHelper.constructUserProfile and
 * constructUserSubscriberProfile, pinning down how codes, nulls, missing keys and error bodies map
 * onto UserProfile values. The token's account id is expected to travel into any
 * ForbiddenException thrown.
 */
package helpers.inside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import constants.SocialNetworks;

import entities.interfaces.UserProfile;

import exceptions.ForbiddenException;

import identity.Token;

import org.junit.Test;

public class UserProfileHelperTest {

    private final Token token = new Token("account-7");

    private UserProfile vk(String json) throws Exception {
        return UserProfileHelper.constructUserProfile(json, SocialNetworks.Vkontakte, token);
    }

    private UserProfile fb(String json) throws Exception {
        return UserProfileHelper.constructUserProfile(json, SocialNetworks.Facebook, token);
    }

    /**
     * VK sex 2 gives male, 1 gives female and 0 gives no gender, while the locale is expected as
     * ru_RU and the email as null whatever the input. A photo given as the text NULL yields no
     * picture, and a null friends counter, or no counters object at all, gives a friend count of
     * -1. A missing last_name makes parsing fail with JSONException.
     */
    @Test
    public void vkontakteSexCodesNullValuesAndFriendCount() throws Exception {
        UserProfile full = vk("{\"uid\":5,\"first_name\":\"Ivan\",\"last_name\":\"Petrov\",\"sex\":2,\"photo_200_orig\":\"p.jpg\",\"counters\":{\"friends\":17},\"bdate\":\"1.2\",\"relation\":3}");
        assertEquals("5", full.getId());
        assertEquals("Ivan Petrov", full.getName());
        assertEquals("male", full.getGender());
        assertEquals("ru_RU", full.getLocale());
        assertNull(full.getEmail());
        assertEquals(17, full.getFriendCount());
        assertEquals("3", full.getRelation());

        assertEquals("female", vk("{\"uid\":5,\"first_name\":\"A\",\"last_name\":\"B\",\"sex\":1}").getGender());
        UserProfile sparse = vk("{\"uid\":5,\"first_name\":\"A\",\"last_name\":\"B\",\"sex\":0,\"photo_200_orig\":\"NULL\",\"counters\":{\"friends\":null}}");
        assertNull(sparse.getGender());
        assertNull(sparse.getPictureUrl());
        assertEquals(-1, sparse.getFriendCount());
        assertEquals(-1, vk("{\"uid\":5,\"first_name\":\"A\",\"last_name\":\"B\",\"sex\":null}").getFriendCount());
        assertThrows(org.json.JSONException.class, () -> vk("{\"uid\":5,\"first_name\":\"A\"}"));
    }

    /**
     * Facebook's friend count is 0 when the key is absent but -1 when it is null. A non-numeric
     * string throws NumberFormatException rather than being defaulted.
     */
    @Test
    public void facebookFriendCountCases() throws Exception {
        assertEquals(0, fb("{\"uid\":\"1\",\"name\":\"A\"}").getFriendCount());
        assertEquals(-1, fb("{\"uid\":\"1\",\"name\":\"A\",\"friend_count\":null}").getFriendCount());
        assertEquals(12, fb("{\"uid\":\"1\",\"name\":\"A\",\"friend_count\":12}").getFriendCount());
        assertThrows(NumberFormatException.class, () -> fb("{\"uid\":\"1\",\"name\":\"A\",\"friend_count\":\"12a\"}"));
        UserProfile profile = fb("{\"uid\":\"1\",\"name\":\"A\",\"sex\":\"male\",\"email\":null,\"locale\":\"en_US\",\"pic_big\":\"p.jpg\"}");
        assertEquals("male", profile.getGender());
        assertNull(profile.getEmail());
        assertEquals("p.jpg", profile.getPictureUrl());
    }

    /**
     * Any body with an error key, whether an object or a string, becomes a ForbiddenException
     * carrying the token's account id.
     */
    @Test
    public void facebookErrorBecomesForbiddenException() {
        ForbiddenException forbidden = assertThrows(ForbiddenException.class, () -> fb("{\"error\":{\"code\":190}}"));
        assertEquals("account-7", forbidden.getAccountId());
        assertThrows(ForbiddenException.class, () -> UserProfileHelper.constructUserSubscriberProfile("{\"error\":\"x\"}", SocialNetworks.Facebook, token));
    }

    /**
     * A subscriber takes its picture from the nested picture.data.url, ignores the supplied email
     * and reports a friend count of 1 regardless of friend_count. VK has no subscriber parsing and
     * throws IllegalArgumentException.
     */
    @Test
    public void facebookSubscriberReadsIdGenderAndNestedPicture() throws Exception {
        UserProfile subscriber = UserProfileHelper.constructUserSubscriberProfile(
                "{\"id\":\"9\",\"name\":\"Dan\",\"gender\":\"male\",\"email\":\"d@x\",\"picture\":{\"data\":{\"url\":\"d.jpg\"}},\"friend_count\":40}",
                SocialNetworks.Facebook, token);
        assertEquals("9", subscriber.getId());
        assertEquals("male", subscriber.getGender());
        assertEquals("d.jpg", subscriber.getPictureUrl());
        assertNull(subscriber.getEmail());
        assertEquals(1, subscriber.getFriendCount());
        assertThrows(IllegalArgumentException.class, () -> UserProfileHelper.constructUserSubscriberProfile("{}", SocialNetworks.Vkontakte, token));
    }
}
