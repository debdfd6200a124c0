package constants;

/**
 * Facebook addresses, parameter names and application credentials. The entries with a property
 * name read that Java system property, and fall back to the default when it is not set, so a run
 * can point the library at another server.
 */
public enum FbConstants {

    HTTPS_SCHEMA("facebook.scheme", "https"),
    FACEBOOK_GRAPH_HOST("facebook.host", "graph.facebook.com"),
    FACEBOOK_TOCKEN_PATH(null, "/oauth/access_token"),
    PARAM_GRANT_TYPE(null, "grant_type"),
    PARAM_FB_EXCHANGE_TOKEN(null, "fb_exchange_token"),
    PARAM_CLIENT_ID(null, "client_id"),
    PARAM_CLIENT_SECRET(null, "client_secret"),
    APPLICATION_ID("facebook.app.id", ""),
    APPLICATION_SECRET("facebook.app.secret", "");

    private String property;

    private String value;

    private FbConstants(String property, String value) {
        this.property = property;
        this.value = value;
    }

    public String asString() {
        return property == null ? value : System.getProperty(property, value);
    }

}
