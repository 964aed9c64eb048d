package com.velrotor.reader.model.content;

/**
 * The kinds of ads; the constant name is the value stored in the ads table.
 */
public enum AdTypes {
    /**
     * Renaming or reordering a constant name changes the value stored in the ads table, so
     * existing rows no longer match.
     */
    INTERSTITIAL,
    SPLASH,
    SPLASH_PHONE,
    SPLASH_TABLET,
    PUBLICATIONSPLASH
}
