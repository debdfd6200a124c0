/*
 * Holds one user's profile as a network reports it, together with the name of the network it came
 * from. Every field is final, and equals and hashCode use all ten fields.
 */
package entities.common;

import entities.interfaces.UserProfile;

import java.util.Objects;

/**
 * Immutable profile, equal to another by all its fields, so equal profiles collapse in a HashSet.
 */
public class UserProfileVO implements UserProfile {

    private final String id;

    private final String name;

    private final String gender;

    private final String locale;

    private final String email;

    private final String pictureUrl;

    /**
     * -1 marks an unknown count, distinct from a real 0, and two profiles that differ only here
     * are unequal.
     */
    private final int friendCount;

    private final String birthdayDate;

    private final String relation;

    /**
     * No getter reads this field, yet equals, hashCode and toString include it. The same id and
     * details from two networks therefore give unequal profiles.
     */
    private final String socialNetworkName;

    /**
     * Takes all ten values by position, and nine of them are Strings, so swapping two of them
     * still compiles. The friend count is the seventh argument and the network name the last.
     */
    public UserProfileVO(String id, String name, String gender, String locale, String email, String pictureUrl, int friendCount, String birthdayDate, String relation, String socialNetworkName) {
        this.id = id;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.friendCount = friendCount;
        this.birthdayDate = birthdayDate;
        this.relation = relation;
        this.socialNetworkName = socialNetworkName;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getGender() {
        return gender;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getPictureUrl() {
        return pictureUrl;
    }

    @Override
    public int getFriendCount() {
        return friendCount;
    }

    @Override
    public String getBirthdayDate() {
        return birthdayDate;
    }

    @Override
    public String getRelation() {
        return relation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserProfileVO that = (UserProfileVO) o;

        // All ten fields must match, including name and picture URL, so a profile fetched twice
        // with a changed name is a separate set element. The nullable strings go through
        // Objects.equals.
        return friendCount == that.friendCount
                && Objects.equals(id, that.id)
                && Objects.equals(name, that.name)
                && Objects.equals(gender, that.gender)
                && Objects.equals(locale, that.locale)
                && Objects.equals(email, that.email)
                && Objects.equals(pictureUrl, that.pictureUrl)
                && Objects.equals(birthdayDate, that.birthdayDate)
                && Objects.equals(relation, that.relation)
                && Objects.equals(socialNetworkName, that.socialNetworkName);
    }

    @Override
    public int hashCode() {
        // Uses the same ten fields as equals, so equal profiles share a hash.
        return Objects.hash(id, name, gender, locale, email, pictureUrl, friendCount, birthdayDate, relation, socialNetworkName);
    }

    @Override
    public String toString() {
        return "UserProfileVO{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", gender='" + gender + '\'' +
                ", locale='" + locale + '\'' +
                ", email='" + email + '\'' +
                ", pictureUrl='" + pictureUrl + '\'' +
                ", friendCount=" + friendCount +
                ", birthdayDate='" + birthdayDate + '\'' +
                ", relation='" + relation + '\'' +
                ", socialNetworkName='" + socialNetworkName + '\'' +
                '}';
    }
}
