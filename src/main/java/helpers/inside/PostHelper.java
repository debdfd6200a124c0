package helpers.inside;

import constants.SocialNetworks;

import entities.common.PostVO;
import entities.interfaces.Comment;
import entities.interfaces.Post;

import identity.Token;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds PostVO objects from single-post JSON strings. A new post has no comments; they are
 * attached later.
 */
public class PostHelper {

    /**
     * Only Facebook and Vkontakte are accepted; any other network throws IllegalArgumentException.
     */
    public static Post constructPost(String sourceObject, SocialNetworks socialNetwork, Token token) throws JSONException {
        switch (socialNetwork) {
            case Facebook:
                return createFacebookPostFromFqlJSON(sourceObject);
            case Vkontakte:
                return createVkontaktePostFromJSON(sourceObject);
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }

    /**
     * FQL stream row. post_id is required; a missing or "null" message is null, and a missing
     * likes.count is 0.
     */
    private static PostVO createFacebookPostFromFqlJSON(final String jsonString) throws JSONException {
        JSONObject object = new JSONObject(jsonString);
        String postId = object.getString("post_id");

        String message = null;
        if (object.has("message") && !object.getString("message").equalsIgnoreCase("null")) {
            message = object.getString("message");
        }

        return new PostVO(postId, message, likesCount(object), new HashSet<Comment>());
    }

    /**
     * VK wall entry. The numeric id is kept as its decimal string, the form in which comments are
     * matched to posts.
     */
    private static PostVO createVkontaktePostFromJSON(final String jsonString) throws JSONException {
        JSONObject object = new JSONObject(jsonString);
        String postId = Integer.toString(object.getInt("id"));

        String message = null;
        if (object.has("text") && !object.getString("text").equalsIgnoreCase("null")) {
            message = object.getString("text");
        }

        return new PostVO(postId, message, likesCount(object), new HashSet<Comment>());
    }

    /**
     * Both networks give likes as an object with a count.
     */
    static int likesCount(JSONObject object) throws JSONException {
        int likes = 0;
        if (object.has("likes")) {
            JSONObject likesObject = object.getJSONObject("likes");
            if (likesObject.has("count")) {
                likes = likesObject.getInt("count");
            }
        }
        return likes;
    }

}
