/*
 * Lists the permission names requested from Facebook and VK and builds a permission list for each
 * network. requiredPermissionListOfString gives the base set per network. permissionListByType
 * extends the Facebook base with one extra permission chosen by PermissionsType, while VK always
 * gets its base three. permissionListOfStringIncludeOptional adds publish_actions to the Facebook
 * base.
 */
package util;

import com.google.common.collect.Lists;

import constants.SocialNetworks;

import java.util.List;

public enum SocialNetworkPermissions {
    // ----- FACEBOOK ------
    FB_USER_SUBSCRIPTIONS("user_subscriptions"),
    FB_FRIENDS_SUBSCRIPTIONS("friends_subscriptions"),
    FB_READ_STREAM("read_stream"),
    FB_USER_LIKES("user_likes"),
    FB_FRIENDS_LIKES("friends_likes"),
    /**
     * This constant has no network prefix; it is added to the Facebook lists for the BASIC and
     * EMAIL types.
     */
    EMAIL("email"),

    // ---- OPTIONAL -----
    FB_PUBLISH_ACTIONS("publish_actions"),

    // ----- VK ------
    VK_FRIENDS("friends"),
    VK_WALL("wall"),
    VK_OFFLINE("offline"),
    VK_REQUIRED_PREMISSION_BIT_MASK("73730");

    /**
     * The name as sent to the network, returned by asString.
     */
    private String permission;

    private SocialNetworkPermissions(String permission) {
        this.permission = permission;
    }

    public String asString() {
        return this.permission;
    }

    /**
     * A new mutable ArrayList is returned on each call, which lets callers such as
     * permissionListByType append to it without changing later results. Facebook yields five names
     * and VK three; any other network throws IllegalArgumentException.
     */
    public static List<String> requiredPermissionListOfString(SocialNetworks socialNetworks) {
        switch (socialNetworks) {
            case Facebook:
                return Lists.newArrayList(FB_USER_SUBSCRIPTIONS.asString(),
                        FB_FRIENDS_SUBSCRIPTIONS.asString(),
                        FB_USER_LIKES.asString(),
                        FB_FRIENDS_LIKES.asString(),
                        FB_READ_STREAM.asString());
            case Vkontakte:
                return Lists.newArrayList(VK_FRIENDS.asString(),
                        VK_OFFLINE.asString(),
                        VK_WALL.asString());
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }

    /**
     * For Facebook, BASIC and EMAIL both give the five base names plus email, and POST gives the
     * five plus publish_actions, so each list has six names. For VK, every type returns the same
     * three base names. A null type throws NullPointerException at the switch, while a null
     * network reaches the else branch and throws IllegalArgumentException.
     */
    public static List<String> permissionListByType(SocialNetworks socialNetworks, PermissionsType type) {
        switch (type) {
            case BASIC:
                if (socialNetworks == SocialNetworks.Facebook) {
                    List<String> result = requiredPermissionListOfString(SocialNetworks.Facebook);
                    result.add(EMAIL.asString());
                    return result;
                } else if (socialNetworks == SocialNetworks.Vkontakte) {
                    return requiredPermissionListOfString(SocialNetworks.Vkontakte);
                } else {
                    throw new IllegalArgumentException("Wrong Social network : " + socialNetworks);
                }
            case POST:
                if (socialNetworks == SocialNetworks.Facebook) {
                    List<String> result = requiredPermissionListOfString(SocialNetworks.Facebook);
                    result.add(FB_PUBLISH_ACTIONS.asString());
                    return result;
                } else if (socialNetworks == SocialNetworks.Vkontakte) {
                    return requiredPermissionListOfString(SocialNetworks.Vkontakte);
                } else {
                    throw new IllegalArgumentException("Wrong Social network : " + socialNetworks);
                }
            case EMAIL:
                if (socialNetworks == SocialNetworks.Facebook) {
                    List<String> result = requiredPermissionListOfString(SocialNetworks.Facebook);
                    result.add(EMAIL.asString());
                    return result;
                } else if (socialNetworks == SocialNetworks.Vkontakte) {
                    return requiredPermissionListOfString(SocialNetworks.Vkontakte);
                } else {
                    throw new IllegalArgumentException("Wrong Social network : " + socialNetworks);
                }
            default:
                throw new IllegalArgumentException("Wrong permission type : " + type);
        }
    }


    /**
     * Facebook gets the five base names plus publish_actions, but not email. VK returns the same
     * three names as the required list, ordered friends, wall, offline instead of friends,
     * offline, wall.
     */
    public static List<String> permissionListOfStringIncludeOptional(SocialNetworks socialNetworks) {
        switch (socialNetworks) {
            case Facebook:
                return Lists.newArrayList(FB_USER_SUBSCRIPTIONS.asString(),
                        FB_FRIENDS_SUBSCRIPTIONS.asString(),
                        FB_USER_LIKES.asString(),
                        FB_FRIENDS_LIKES.asString(),
                        FB_READ_STREAM.asString(),
                        FB_PUBLISH_ACTIONS.asString());
            case Vkontakte:
                return Lists.newArrayList(VK_FRIENDS.asString(),
                        VK_WALL.asString(),
                        VK_OFFLINE.asString());
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }

}
