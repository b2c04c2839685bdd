package com.cs.core.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The application's messages (com/cs/core/i18n/messages.properties). An unknown key is returned as
 * it is, so plain text passes through.
 */
public class AppMessages {

    private static final String BUNDLE = "com.cs.core.i18n.messages";

    public static String get(Locale locale, String key, Object... args) {
        String text;
        try {
            text = ResourceBundle.getBundle(BUNDLE, locale == null ? Locale.getDefault() : locale).getString(key);
        } catch (MissingResourceException ex) {
            return key;
        }
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
