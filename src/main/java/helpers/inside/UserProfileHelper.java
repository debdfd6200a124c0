/*
 * Turns a single JSON profile document from a social network into a UserProfileVO. The two public
 * dispatchers pick a parser by network: profiles go to a VK or Facebook parser, while subscriber
 * profiles are supported only for Facebook, and any other network gets IllegalArgumentException.
 * Each parser reads the required id and name keys and copies optional keys when present and not
 * the text "null". It then tags the result with the network's enum name.
 */
package helpers.inside;

import constants.SocialNetworks;

import entities.common.UserProfileVO;
import entities.interfaces.UserProfile;

import exceptions.ForbiddenException;

import identity.Token;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileHelper {

    /**
     * Facebook input must have the keys the FQL parser reads (uid, name, pic_big, friend_count),
     * and VK input the keys the VK parser reads (uid, first_name, last_name, photo_200_orig,
     * counters). Malformed JSON or a missing required key surfaces as JSONException.
     */
    public static UserProfile constructUserProfile(String sourceObject, SocialNetworks socialNetwork, Token token) throws JSONException {
        switch (socialNetwork) {
            case Facebook:
                return createFacebookUserProfileFromFqlJSON(sourceObject, token);
            case Vkontakte:
                return createVkontakteUserProfileFromJSON(sourceObject, token);
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }

    /**
     * Unlike constructUserProfile, this rejects Vkontakte. Facebook subscriber JSON uses id,
     * gender and a nested picture object instead of the FQL keys.
     */
    public static UserProfile constructUserSubscriberProfile(String sourceObject, SocialNetworks socialNetwork, Token token) throws JSONException {
        switch (socialNetwork) {
            case Facebook:
                return createFacebookUserProfileSubscribersFromFqlJSON(sourceObject, token);
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }

    public static UserProfileVO createVkontakteUserProfileFromJSON(final String jsonString, Token token) throws JSONException, ForbiddenException {
        JSONObject object = new JSONObject(jsonString);
        String id = object.getString("uid");

        String firstName = object.getString("first_name");
        String lastName = object.getString("last_name");
        // The display name is first_name, a space, then last_name; for example, first "A" and last
        // "B" give "A B".
        String name = firstName + " " + lastName;

        String gender = null;
        // VK sends sex as a number: 2 maps to "male" and 1 to "female". Any other value, such as
        // 0, leaves gender null.
        if (object.has("sex") && !object.getString("sex").equalsIgnoreCase("null")) {
            int sex = object.getInt("sex");
            if (sex == 2) {
                gender = "male";
            } else if (sex == 1) {
                gender = "female";
            }
        }

        // The locale is the same fixed value for every VK profile and is not read from the JSON;
        // email is never filled from VK data.
        String locale = "ru_RU";

        String email = null;

        String pictureUrl = null;
        // As with every optional key in these parsers, a value reading "null" in any letter case
        // counts as missing and leaves the field null.
        if (object.has("photo_200_orig") && !object.getString("photo_200_orig").equalsIgnoreCase("null")) {
            pictureUrl = object.getString("photo_200_orig");
        }

        // The friend count stays -1 when counters or counters.friends is absent or "null", so -1
        // here means unknown rather than zero friends.
        int friendCount = -1;
        if (object.has("counters")) {
            JSONObject counters = object.getJSONObject("counters");
            if (counters.has("friends") && !counters.getString("friends").equalsIgnoreCase("null")) {
                friendCount = counters.getInt("friends");
            }
        }

        String bdate = null;
        if (object.has("bdate") && !object.getString("bdate").equalsIgnoreCase("null")) {
            bdate = object.getString("bdate");
        }


        String relation = null;
        if (object.has("relation") && !object.getString("relation").equalsIgnoreCase("null")) {
            relation = object.getString("relation");
        }

        return new UserProfileVO(id, name, gender, locale, email, pictureUrl, friendCount, bdate, relation, SocialNetworks.Vkontakte.name());
    }

    private static UserProfileVO createFacebookUserProfileFromFqlJSON(final String jsonString, Token token) throws JSONException, ForbiddenException {
        JSONObject object = new JSONObject(jsonString);
        // An error key in the payload stops parsing with ForbiddenException, which carries the
        // token's account id, so token must be non-null whenever an error arrives.
        if (object.has("error")) {
            throw new ForbiddenException("Facebook communication failed." + object.getString("error"), token.getAccountId());
        }
        String id = object.getString("uid");
        String name = object.getString("name");

        String gender = null;
        if (object.has("sex") && !object.getString("sex").equalsIgnoreCase("null")) {
            gender = object.getString("sex");
        }
        String locale = null;
        if (object.has("locale") && !object.getString("locale").equalsIgnoreCase("null")) {
            locale = object.getString("locale");
        }
        String email = null;
        if (object.has("email") && !object.getString("email").equalsIgnoreCase("null")) {
            email = object.getString("email");
        }
        String pictureUrl = null;
        if (object.has("pic_big") && !object.getString("pic_big").equalsIgnoreCase("null")) {
            pictureUrl = object.getString("pic_big");
        }

        // There are three outcomes: an absent friend_count gives 0, a "null" value gives -1, and
        // otherwise the text is parsed as an int, so "250" gives 250. Non-numeric text throws
        // NumberFormatException.
        int friendCount = 0;
        if (object.has("friend_count")) {
            String friendCountString = object.getString("friend_count");
            if (friendCountString != null && !friendCountString.equalsIgnoreCase("null")) {
                friendCount = Integer.parseInt(friendCountString);
            } else {
                friendCount = -1;
            }
        }

        String bdate = null;
        if (object.has("birthday_date") && !object.getString("birthday_date").equalsIgnoreCase("null")) {
            bdate = object.getString("birthday_date");
        }


        String relation = null;
        if (object.has("relationship_status") && !object.getString("relationship_status").equalsIgnoreCase("null")) {
            relation = object.getString("relationship_status");
        }

        return new UserProfileVO(id, name, gender, locale, email, pictureUrl, friendCount, bdate, relation, SocialNetworks.Facebook.name());
    }

    private static UserProfileVO createFacebookUserProfileSubscribersFromFqlJSON(final String jsonString, Token token) throws JSONException, ForbiddenException {
        JSONObject object = new JSONObject(jsonString);
        if (object.has("error")) {
            throw new ForbiddenException("Facebook communication failed." + object.getString("error"), token.getAccountId());
        }
        // Subscriber JSON names its id key "id", not "uid" as the FQL profile does.
        String id = object.getString("id");
        String name = object.getString("name");

        String gender = null;
        if (object.has("gender") && !object.getString("gender").equalsIgnoreCase("null")) {
            gender = object.getString("gender");
        }
        String locale = null;
        if (object.has("locale") && !object.getString("locale").equalsIgnoreCase("null")) {
            locale = object.getString("locale");
        }

        String email = null;

        String pictureUrl = null;

        // The picture URL sits at picture.data.url; if any level is missing, pictureUrl stays
        // null.
        if (object.has("picture")) {
            JSONObject pictureChildJSONObject = object.getJSONObject("picture");
            if (pictureChildJSONObject.has("data")) {
                JSONObject dataChildJsonObject = pictureChildJSONObject.getJSONObject("data");
                if (dataChildJsonObject.has("url") && !dataChildJsonObject.getString("url").equalsIgnoreCase("null")) {
                    pictureUrl = dataChildJsonObject.getString("url");
                }
            }
        }

        // The friend count is set to 1 for every subscriber profile rather than read from the
        // JSON.
        int friendCount = 1;


        String bdate = null;
        if (object.has("birthday_date") && !object.getString("birthday_date").equalsIgnoreCase("null")) {
            bdate = object.getString("birthday_date");
        }


        String relation = null;
        if (object.has("relationship_status") && !object.getString("relationship_status").equalsIgnoreCase("null")) {
            relation = object.getString("relationship_status");
        }

        return new UserProfileVO(id, name, gender, locale, email, pictureUrl, friendCount, bdate, relation, SocialNetworks.Facebook.name());
    }

}
