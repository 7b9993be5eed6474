package ru.dz.roomteem;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * User-visible strings of this package, from messages.properties beside it.
 */
public class Messages {
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle("ru.dz.roomteem.messages"); //$NON-NLS-1$

    private Messages() {
    }

    public static String getString(String key) {
        return getString(RESOURCE_BUNDLE, key);
    }

    /**
     * Shared by the Messages classes of the other packages. A missing key shows as !key!.
     */
    public static String getString(ResourceBundle bundle, String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
