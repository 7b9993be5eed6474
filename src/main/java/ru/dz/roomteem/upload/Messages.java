package ru.dz.roomteem.upload;

import java.util.ResourceBundle;

/**
 * User-visible strings of this package, from messages.properties beside it.
 */
class Messages {
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle("ru.dz.roomteem.upload.messages"); //$NON-NLS-1$

    static String getString(String key) {
        return ru.dz.roomteem.Messages.getString(RESOURCE_BUNDLE, key);
    }
}
