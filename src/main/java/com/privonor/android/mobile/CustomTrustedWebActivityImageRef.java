package com.privonor.android.mobile;

/**
 * The image of a splash screen; the empty one shows none.
 */
final class CustomTrustedWebActivityImageRef {
    private static final CustomTrustedWebActivityImageRef EMPTY = new CustomTrustedWebActivityImageRef();

    private CustomTrustedWebActivityImageRef() {
    }

    public static CustomTrustedWebActivityImageRef getEmpty() {
        return EMPTY;
    }
}
