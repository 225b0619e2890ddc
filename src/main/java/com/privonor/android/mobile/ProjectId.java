package com.privonor.android.mobile;

/**
 * The id of a project in the store, as it stands in the store's URLs.
 */
public final class ProjectId {
    private final int value;

    private ProjectId(int value) {
        this.value = value;
    }

    public static ProjectId of(int value) {
        return new ProjectId(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
