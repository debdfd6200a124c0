package entities.interfaces;

/**
 * One comment on a wall post. time is a Unix time in seconds.
 */
public interface Comment {

    String getCommentId();

    String getFromId();

    long getTime();

    String getText();

    int getLikes();

}
