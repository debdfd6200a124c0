/*
 * Networks the library talks to; the provider factory and the parsers switch on them.
 */
package constants;

public enum SocialNetworks {

    Facebook,
    Vkontakte

}
