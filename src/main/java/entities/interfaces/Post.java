package entities.interfaces;

import java.util.Set;

/**
 * One wall post. Posts are values: attachComments gives a new post and leaves this one as it is.
 */
public interface Post {

    String getPostId();

    String getMessage();

    int getLikes();

    Set<Comment> getComments();

    /**
     * Returns a post equal to this one but carrying the given comments in place of its own.
     */
    Post attachComments(Set<Comment> comments);

}
