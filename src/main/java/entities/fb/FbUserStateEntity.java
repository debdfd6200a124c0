/*
 * Keeps a snapshot of one Facebook user behind the UserState interface. The constructor copies
 * each of the four collections into its own HashSet, and the getters hand out fresh copies of
 * those sets. deepEquals compares every field, including the contents of the sets. A null or empty
 * collection passed in becomes an empty set, so the four set fields are never null after
 * construction.
 */
package entities.fb;

import entities.common.PostVO;
import entities.common.UserProfileVO;
import entities.interfaces.UserState;

import java.util.HashSet;
import java.util.Set;

/**
 * State of one Facebook user. Every collection is copied into a private HashSet on the way in and again
 * on the way out, so callers never hold a reference to the internal sets.
 */
public class FbUserStateEntity implements UserState {

    private final String socialNetworkUserId;

    private final String socialNetworkName;

    private final UserProfileVO me;

    private final Set<UserProfileVO> friends;

    private final Set<UserProfileVO> subscribers;

    private final Set<PostVO> posts;

    private final Set<String> allLikedObjectId;

    /**
     * Passing null and passing an empty set give the same result, so afterwards nobody can tell
     * which one was passed. The profile and the two strings are stored exactly as given, even when
     * null. Duplicate elements collapse according to their own equals and hashCode.
     */
    public FbUserStateEntity(String socialNetworkUserId, String socialNetworkName, UserProfileVO me, Set<UserProfileVO> friends, Set<UserProfileVO> subscribers, Set<PostVO> posts, Set<String> allLikedObjectId) {
        this.socialNetworkUserId = socialNetworkUserId;
        this.socialNetworkName = socialNetworkName;
        this.me = me;
        this.friends = new HashSet<UserProfileVO>();
        if (friends != null && !friends.isEmpty()) {
            this.friends.addAll(friends);
        }
        this.subscribers = new HashSet<UserProfileVO>();
        if (subscribers != null && !subscribers.isEmpty()) {
            this.subscribers.addAll(subscribers);
        }
        this.posts = new HashSet<PostVO>();
        if (posts != null && !posts.isEmpty()) {
            this.posts.addAll(posts);
        }
        this.allLikedObjectId = new HashSet<String>();
        if (allLikedObjectId != null && !allLikedObjectId.isEmpty()) {
            this.allLikedObjectId.addAll(allLikedObjectId);
        }
    }

    @Override
    public String getSocialNetworkUserId() {
        return socialNetworkUserId;
    }

    @Override
    public String getSocialNetworkName() {
        return socialNetworkName;
    }

    @Override
    public Set<String> getAllLikedObjectId() {
        // Each call builds a new set. Adding to it or removing from it does not change this
        // entity, and two calls return different set objects that hold equal elements.
        Set<String> result = new HashSet<String>();
        if (allLikedObjectId != null && !allLikedObjectId.isEmpty()) {
            result.addAll(allLikedObjectId);
        }
        return result;
    }

    @Override
    public UserProfileVO getMe() {
        // The profile is handed back as the same reference that is stored, not as a copy like the
        // sets.
        return me;
    }

    @Override
    public Set<UserProfileVO> getFriends() {
        Set<UserProfileVO> result = new HashSet<UserProfileVO>();
        if (friends != null && !friends.isEmpty()) {
            result.addAll(friends);
        }
        return result;
    }

    @Override
    public Set<UserProfileVO> getSubscribers() {
        Set<UserProfileVO> result = new HashSet<UserProfileVO>();
        if (subscribers != null && !subscribers.isEmpty()) {
            result.addAll(subscribers);
        }
        return result;
    }

    @Override
    public Set<PostVO> getPosts() {
        Set<PostVO> result = new HashSet<PostVO>();
        if (posts != null && !posts.isEmpty()) {
            result.addAll(posts);
        }
        return result;
    }

    @Override
    public boolean deepEquals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // FbUserStateEntity.
        if (o == null || getClass() != o.getClass()) return false;

        FbUserStateEntity that = (FbUserStateEntity) o;

        // Set equality compares the elements and ignores their order, so {a, b} equals {b, a}.
        // Whether two elements match depends on the equals method of PostVO and UserProfileVO. The
        // profile and the two strings are called on directly, so the comparison needs them to be
        // non-null in this entity.
        if (!allLikedObjectId.equals(that.allLikedObjectId)) return false;
        if (!friends.equals(that.friends)) return false;
        if (!me.equals(that.me)) return false;
        if (!posts.equals(that.posts)) return false;
        if (!socialNetworkUserId.equals(that.socialNetworkUserId)) return false;
        if (!socialNetworkName.equals(that.socialNetworkName)) return false;
        if (!subscribers.equals(that.subscribers)) return false;

        return true;
    }


    @Override
    public String toString() {
        // The internal sets are printed as they are, and HashSet iteration order is not specified.
        // Two entities that are equal under deepEquals can therefore print their elements in a
        // different order.
        return "FbUserStateEntity{" +
                "socialNetworkUserId='" + socialNetworkUserId + '\'' +
                ", socialNetworkName='" + socialNetworkName + '\'' +
                ", me=" + me +
                ", friends=" + friends +
                ", subscribers=" + subscribers +
                ", posts=" + posts +
                ", allLikedObjectId=" + allLikedObjectId +
                '}';
    }
}
