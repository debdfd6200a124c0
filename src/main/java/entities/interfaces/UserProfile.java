package entities.interfaces;

/**
 * One user's profile as a network gives it. Fields a network does not give are null, and an
 * unknown friend count is -1.
 */
public interface UserProfile {

    String getId();

    String getName();

    String getGender();

    String getLocale();

    String getEmail();

    String getPictureUrl();

    int getFriendCount();

    String getBirthdayDate();

    String getRelation();

}
