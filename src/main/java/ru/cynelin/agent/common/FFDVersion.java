/*
 * Maps FFD versions to numeric ids and version strings, with lookups in both directions and checks
 * based on declaration order.
 */
package ru.cynelin.agent.common;

import java.util.stream.Stream;

public enum FFDVersion {
    NON_FFD(0, "0"),
    FFD_v1_0(1, "1.0"),
    FFD_v1_05(2, "1.05"),
    FFD_v1_1(3, "1.1"),
    FFD_v1_2(4, "1.2");

    private final int id;
    private final String version;

    FFDVersion(int id, String version) {
        this.id = id;
        this.version = version;
    }

    public int getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    /**
     * An unknown id falls back to FFD_v1_0, while an unknown string in forVersion falls back to
     * FFD_v1_05.
     */
    public static FFDVersion forId(int id) {
        return Stream.of(values()).filter(f -> f.id == id).findAny().orElse(FFD_v1_0);
    }

    public static FFDVersion forVersion(String version) {
        return Stream.of(values()).filter(f -> f.version.equals(version)).findFirst().orElse(FFD_v1_05);
    }

    /**
     * Compares by declaration order, so FFD_v1_2.isSupported(FFD_v1_05) is true and the reverse is
     * false. Reordering the constants changes the result.
     */
    public boolean isSupported(FFDVersion version) {
        return this.compareTo(version) >= 0;
    }

    public boolean isRequiredPaymentPlace() {
        return this.id > FFD_v1_0.id;
    }
}
