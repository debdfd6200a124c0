package entities.interfaces;

import entities.common.PostVO;
import entities.common.UserProfileVO;

import java.util.Set;

/**
 * What the library builds of a player: the profile, friends, subscribers, recent wall posts and
 * liked object ids, for one network.
 */
public interface UserState {

    String getSocialNetworkUserId();

    String getSocialNetworkName();

    Set<String> getAllLikedObjectId();

    UserProfileVO getMe();

    Set<UserProfileVO> getFriends();

    Set<UserProfileVO> getSubscribers();

    Set<PostVO> getPosts();

    /**
     * Compares every field, and the sets by their elements.
     */
    boolean deepEquals(Object o);

}
