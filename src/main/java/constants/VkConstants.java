package constants;

/**
 * VK addresses. Each entry reads its Java system property and falls back to the default when it
 * is not set. The host includes the "/method" path that every API call is appended to.
 */
public enum VkConstants {

    HTTPS_SCHEMA("vk.scheme", "https"),
    VKONTAKTE_GRAPH_HOST("vk.host", "api.vk.com/method");

    private String property;

    private String value;

    private VkConstants(String property, String value) {
        this.property = property;
        this.value = value;
    }

    public String asString() {
        return System.getProperty(property, value);
    }

}
