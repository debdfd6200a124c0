package constants;

/**
 * Locales that a shared message is written in. The names are compared with the locale a caller
 * passes, exactly and case-sensitively.
 */
public enum LocaleCollection {

    en,
    ru

}
