/*
 * Holds one comment as parsed from network JSON. It has value equality, so duplicate rows collapse
 * in the HashSet that groups a post's comments.
 */
package entities.common;

import entities.interfaces.Comment;

import java.util.Objects;

/**
 * Immutable comment, equal to another by all its fields.
 */
public class CommentVO implements Comment {

    private final String commentId;

    private final String fromId;

    /**
     * Unix time in seconds, read from the FQL time field or the VK date field.
     */
    private final long time;

    private final String text;

    /**
     * Zero when the source gives no like count.
     */
    private final int likes;

    public CommentVO(String commentId, String fromId, long time, String text, int likes) {
        this.commentId = commentId;
        this.fromId = fromId;
        this.time = time;
        this.text = text;
        this.likes = likes;
    }

    @Override
    public String getCommentId() {
        return commentId;
    }

    @Override
    public String getFromId() {
        return fromId;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public int getLikes() {
        return likes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CommentVO that = (CommentVO) o;

        // Compares the primitives first, then the strings through Objects.equals, so two null ids
        // or texts count as equal.
        return time == that.time
                && likes == that.likes
                && Objects.equals(commentId, that.commentId)
                && Objects.equals(fromId, that.fromId)
                && Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal comments land in one HashSet
        // bucket.
        return Objects.hash(commentId, fromId, time, text, likes);
    }

    @Override
    public String toString() {
        return "CommentVO{" +
                "commentId='" + commentId + '\'' +
                ", fromId='" + fromId + '\'' +
                ", time=" + time +
                ", text='" + text + '\'' +
                ", likes=" + likes +
                '}';
    }
}
