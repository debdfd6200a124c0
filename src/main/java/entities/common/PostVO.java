/*
 * Holds one wall post and its comments as a value. The constructor and getComments each copy the
 * comment set, and attachComments returns a new post, so callers cannot change a post once it is
 * built.
 */
package entities.common;

import entities.interfaces.Comment;
import entities.interfaces.Post;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable post, equal to another by all its fields. A null comment set is kept as an empty one.
 */
public class PostVO implements Post {

    private final String postId;

    private final String message;

    private final int likes;

    private final Set<Comment> comments;

    public PostVO(String postId, String message, int likes, Set<Comment> comments) {
        this.postId = postId;
        this.message = message;
        this.likes = likes;
        // Copying into a new HashSet detaches the post from the caller's set. equals and hashCode
        // rely on this field never being null.
        this.comments = new HashSet<Comment>();
        if (comments != null) {
            this.comments.addAll(comments);
        }
    }

    @Override
    public String getPostId() {
        return postId;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int getLikes() {
        return likes;
    }

    @Override
    public Set<Comment> getComments() {
        // Returns a fresh copy on each call; adding to it leaves the post unchanged.
        return new HashSet<Comment>(comments);
    }

    @Override
    public Post attachComments(Set<Comment> comments) {
        // Keeps the id, message and likes and replaces the comments entirely; the constructor
        // copies the new set.
        return new PostVO(postId, message, likes, comments);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PostVO that = (PostVO) o;

        // The comment sets compare by their elements, so the order in which comments were parsed
        // does not matter.
        return likes == that.likes
                && Objects.equals(postId, that.postId)
                && Objects.equals(message, that.message)
                && comments.equals(that.comments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(postId, message, likes, comments);
    }

    @Override
    public String toString() {
        return "PostVO{" +
                "postId='" + postId + '\'' +
                ", message='" + message + '\'' +
                ", likes=" + likes +
                ", comments=" + comments +
                '}';
    }
}
