/*
 * Fixes the permission lists SocialNetworkPermissions returns for each network and
 * PermissionsType, compared as ordered lists, and how PermissionsType.fromStringValue matches
 * names.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import constants.SocialNetworks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PermissionsTest {

    /**
     * The expected order matters, as assertEquals compares lists element by element.
     */
    private static final List<String> FB_REQUIRED = Arrays.asList("user_subscriptions", "friends_subscriptions", "user_likes", "friends_likes", "read_stream");

    /**
     * Copies first because Arrays.asList gives a fixed-size list whose addAll throws
     * UnsupportedOperationException; this also leaves the shared FB_REQUIRED unchanged.
     */
    private static List<String> plus(List<String> list, String... more) {
        List<String> result = new ArrayList<>(list);
        result.addAll(Arrays.asList(more));
        return result;
    }

    /**
     * BASIC and EMAIL both add email after the required five, while POST and the optional list add
     * publish_actions.
     */
    @Test
    public void facebookListsPerType() {
        assertEquals(FB_REQUIRED, SocialNetworkPermissions.requiredPermissionListOfString(SocialNetworks.Facebook));
        assertEquals(plus(FB_REQUIRED, "email"), SocialNetworkPermissions.permissionListByType(SocialNetworks.Facebook, PermissionsType.BASIC));
        assertEquals(plus(FB_REQUIRED, "email"), SocialNetworkPermissions.permissionListByType(SocialNetworks.Facebook, PermissionsType.EMAIL));
        assertEquals(plus(FB_REQUIRED, "publish_actions"), SocialNetworkPermissions.permissionListByType(SocialNetworks.Facebook, PermissionsType.POST));
        assertEquals(plus(FB_REQUIRED, "publish_actions"), SocialNetworkPermissions.permissionListOfStringIncludeOptional(SocialNetworks.Facebook));
        // Appending to one result must not change the next.
        assertEquals(FB_REQUIRED, SocialNetworkPermissions.requiredPermissionListOfString(SocialNetworks.Facebook));
    }

    /**
     * VK ignores the permission type. Its optional list holds the same three names in a different
     * order, which the list comparison would catch.
     */
    @Test
    public void vkontakteGetsTheRequiredListForEveryType() {
        List<String> required = Arrays.asList("friends", "offline", "wall");
        assertEquals(required, SocialNetworkPermissions.requiredPermissionListOfString(SocialNetworks.Vkontakte));
        for (PermissionsType type : PermissionsType.values()) {
            assertEquals(required, SocialNetworkPermissions.permissionListByType(SocialNetworks.Vkontakte, type));
        }
        assertEquals(Arrays.asList("friends", "wall", "offline"), SocialNetworkPermissions.permissionListOfStringIncludeOptional(SocialNetworks.Vkontakte));
    }

    /**
     * The match is case-sensitive: lowercase post succeeds, Basic is rejected, and null throws
     * NullPointerException.
     */
    @Test
    public void permissionTypeIsFoundByExactName() {
        assertEquals(PermissionsType.POST, PermissionsType.fromStringValue("post"));
        assertThrows(IllegalArgumentException.class, () -> PermissionsType.fromStringValue("Basic"));
        assertThrows(NullPointerException.class, () -> PermissionsType.fromStringValue(null));
    }
}
