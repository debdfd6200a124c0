/*
 * Maps the lower-case permission names basic, post and email to enum constants.
 */
package util;

public enum PermissionsType {

    BASIC("basic"),
    POST("post"),
    EMAIL("email");


    private String strValue;

    private PermissionsType(String strValue) {
        this.strValue = strValue;
    }

    /**
     * Matching is exact and case-sensitive. An unknown name throws IllegalArgumentException, and a
     * null value throws NullPointerException.
     */
    public static PermissionsType fromStringValue(String value) {
        if (value.equals(BASIC.strValue)) {
            return BASIC;
        } else if (value.equals(POST.strValue)) {
            return POST;
        } else if (value.equals(EMAIL.strValue)) {
            return EMAIL;
        } else {
            throw new IllegalArgumentException("There is no permission type with name : " + value);
        }
    }


}
