package ru.cynelin.semver;

import java.util.Arrays;
import java.util.Objects;

/**
 * Version of three numbers, major.minor.patch; a missing part reads as 0.
 */
public final class Version implements Comparable<Version> {

    private final int major;
    private final int minor;
    private final int patch;

    private Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Parses "665.4.12", "2.2" or "3"; anything else throws IllegalArgumentException.
     */
    public static Version of(String version) {
        if (version == null) {
            throw new IllegalArgumentException("Version is null");
        }
        String[] parts = version.trim().split("\\.");
        if (parts.length > 3) {
            throw new IllegalArgumentException("Invalid version: " + version);
        }
        try {
            return of(Arrays.stream(parts).mapToInt(Integer::parseInt).toArray());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid version: " + version, e);
        }
    }

    public static Version of(int... parts) {
        return new Version(part(parts, 0), part(parts, 1), part(parts, 2));
    }

    private static int part(int[] parts, int index) {
        return parts.length > index ? parts[index] : 0;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    public String toComparableString() {
        return major + "." + minor + "." + patch;
    }

    @Override
    public int compareTo(Version o) {
        int result = Integer.compare(major, o.major);
        if (result == 0) result = Integer.compare(minor, o.minor);
        if (result == 0) result = Integer.compare(patch, o.patch);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Version version = (Version) o;
        return major == version.major && minor == version.minor && patch == version.patch;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, patch);
    }

    @Override
    public String toString() {
        return toComparableString();
    }
}
