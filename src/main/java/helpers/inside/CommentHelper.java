package helpers.inside;

import constants.SocialNetworks;

import entities.common.CommentVO;
import entities.interfaces.Comment;

import identity.Token;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds CommentVO objects from the comment JSON of each network.
 */
public class CommentHelper {

    /**
     * Facebook FQL comment reply: every row of "data" is grouped under its post_id. A post with no
     * comment has no entry.
     */
    public static Map<String, Set<Comment>> parseComments(String sourceObject, Token token) throws JSONException {
        JSONArray rows = new JSONObject(sourceObject).getJSONArray("data");
        Map<String, Set<Comment>> result = new HashMap<String, Set<Comment>>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String postId = row.getString("post_id");
            Set<Comment> comments = result.get(postId);
            if (comments == null) {
                comments = new HashSet<Comment>();
                result.put(postId, comments);
            }
            int likes = 0;
            if (row.has("likes") && !row.getString("likes").equalsIgnoreCase("null")) {
                likes = row.getInt("likes");
            }
            comments.add(new CommentVO(row.getString("id"), row.getString("fromid"), row.getLong("time"), row.getString("text"), likes));
        }
        return result;
    }

    /**
     * Only Vkontakte comments come one at a time; any other network throws
     * IllegalArgumentException.
     */
    public static Comment constructComment(String sourceObject, SocialNetworks socialNetwork, Token token) throws JSONException {
        switch (socialNetwork) {
            case Vkontakte:
                JSONObject object = new JSONObject(sourceObject);
                return new CommentVO(object.getString("cid"), object.getString("from_id"), object.getLong("date"), object.getString("text"), PostHelper.likesCount(object));
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }

}
