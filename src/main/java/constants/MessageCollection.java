/*
 * Holds, for each shareable event, its code, the message text in English and Russian and one link
 * for each network; findByEventCode maps a caller's event code to its entry.
 */
package constants;

/**
 * Events that a player can share on a wall. Each message is a String.format template that takes
 * the score text first and the rank second.
 */
public enum MessageCollection {

    NEW_RECORD("new_record",
            "I scored %s points and took rank %s!",
            "Я набрал %s очков и занял место %s!",
            "https://example.com/game",
            "https://example.com/game");

    private String eventCode;

    private String message_en;

    private String message_ru;

    private String fbUrl;

    private String vkUrl;

    private MessageCollection(String eventCode, String message_en, String message_ru, String fbUrl, String vkUrl) {
        this.eventCode = eventCode;
        this.message_en = message_en;
        this.message_ru = message_ru;
        this.fbUrl = fbUrl;
        this.vkUrl = vkUrl;
    }

    /**
     * Scans the constants in declaration order and compares codes with equals, so matching is
     * case-sensitive. An unknown or null code throws IllegalArgumentException rather than
     * returning null: "new_record" gives NEW_RECORD, and "NEW_RECORD" throws.
     */
    public static MessageCollection findByEventCode(String eventCode) {
        for (MessageCollection message : values()) {
            if (message.eventCode.equals(eventCode)) {
                return message;
            }
        }
        throw new IllegalArgumentException("There is no message with event code : " + eventCode);
    }

    public String getMessage_en() {
        return message_en;
    }

    public String getMessage_ru() {
        return message_ru;
    }

    public String getFbUrl() {
        return fbUrl;
    }

    public String getVkUrl() {
        return vkUrl;
    }

}
