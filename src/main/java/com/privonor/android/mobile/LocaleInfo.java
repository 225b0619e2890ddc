package com.privonor.android.mobile;

import java.util.Locale;

/**
 * A locale as the login widget takes it: its language tag, such as "en-US".
 */
public final class LocaleInfo {
    private final Locale locale;

    private LocaleInfo(Locale locale) {
        this.locale = locale;
    }

    public static LocaleInfo of(Locale locale) {
        return new LocaleInfo(locale);
    }

    @Override
    public String toString() {
        return locale.toLanguageTag();
    }
}
