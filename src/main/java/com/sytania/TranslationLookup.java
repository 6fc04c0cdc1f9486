/*
 * Fetches string and integer values from the PropertiesConfig service in the EventDispatcher
 * context, resolving the service again on every call instead of keeping it.
 */
package com.sytania;

/** Looks up string and integer values in the properties service. */
public final class TranslationLookup {

    private TranslationLookup() {
    }

    /**
     * Returns the string value for a key.
     *
     * @param key key of the value
     */
    public static String translate(final String key) {
        return getTranslationService().getString(key);
    }

    /**
     * Returns the integer value for a key.
     *
     * @param key key of the value
     */
    public static Integer translateInteger(final String key) {
        return getTranslationService().getInteger(key);
    }

    private static PropertiesConfig getTranslationService() {
        return EventDispatcher.getInstance().getContext().getBean(PropertiesConfig.class);
    }
}
