package com.yandex.mobile.ads.common;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * <p>{@link Enum} of the constants that specify the ad theme.</p>
 * <ul><p><i>Possible constants:</i></p>
 * <li>{@link AdTheme#LIGHT}</li>
 * <li>{@link AdTheme#DARK}</li>
 * </ul>
 */
public enum AdTheme {
    /** "Light" theme. Single-value "light". */
    LIGHT("light"),

    /** "Dark" theme. Single-value "dark". */
    DARK("dark");

    /**
     * Set once per constant, to "light" or "dark".
     */
    private final String label;

    AdTheme(final String description) {
        label = description;
    }

    /**
     * Enum constants are initialized before this static field, so values() already holds LIGHT and
     * DARK.
     */
    private static final EnumEntries<AdTheme> entries = EnumEntriesKt.enumEntries(values());
}
