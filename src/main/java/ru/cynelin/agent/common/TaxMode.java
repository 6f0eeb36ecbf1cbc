/*
 * Enumerates tax modes, each with a bit for mask encoding, a sequence number, and full and short
 * labels. Sets of modes convert to and from a bit mask. Single modes are looked up by number or by
 * name, with DEFAULT as the usual fallback.
 */
package ru.cynelin.agent.common;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum TaxMode {

    DEFAULT(0x01, 0, "Общая", "ОСН"),
    SIMPLE(0x02, 1, "Упрощенная доход", "УСН доход"),
    SIMPLE_WO(0x04, 2, "Упрощенная доход минус расход", "УСН доход - расход"),
    ENVD(0x08, 3, "Единыи\u0306 налог на вмененныи\u0306 доход", "ЕНВД"),
    AGRICULT(0x10, 4, "Единыи\u0306 сельскохозяи\u0306ственныи\u0306 налог", "ЕСН"),
    PATENT(0x20, 5, "Патентная система налогообложения", "Патент");

    private final int bit;
    private final int number;
    private final String label;
    private final String shortLabel;

    TaxMode(int bit, int number, String label, String shortLabel) {
        this.bit = bit;
        this.number = number;
        this.label = label;
        this.shortLabel = shortLabel;
    }

    public int getBit() {
        return bit;
    }

    public int getNumber() {
        return number;
    }

    public String getLabel() {
        return label;
    }

    public String getShortLabel() {
        return shortLabel;
    }

    public static TaxMode forNumber(int number) {
        return getAllModes()
                .filter(mode -> number == mode.getNumber())
                .findAny()
                .orElse(DEFAULT);
    }

    /**
     * Keeps every mode whose bit is set: mask 0x05 gives {DEFAULT, SIMPLE_WO}, and bits above 0x20
     * are ignored.
     */
    public static Set<TaxMode> forMask(long mask) {
        return getAllModes()
                .filter(mode -> (mask & mode.getBit()) != 0)
                .collect(Collectors.toSet());
    }

    /**
     * ORs the bits together: {SIMPLE, PATENT} gives 0x22, and an empty set gives 0.
     */
    public static long toMask(Set<TaxMode> modes) {
        return modes.stream()
                .map(TaxMode::getBit)
                .reduce((a, b) -> a | b)
                .orElse(0);
    }

    /**
     * Returns null when nothing matches, unlike getForNameOrDefault.
     */
    public static TaxMode fromName(String name) {
        return Stream.of(values())
                .filter(w -> w.name().equalsIgnoreCase(name))
                .findAny()
                .orElse(null);
    }

    public static Stream<TaxMode> getAllModes() {
        return Stream.of(values());
    }

    /**
     * Picks the earliest in declaration order, for example SIMPLE from {PATENT, SIMPLE}. An empty
     * set gives DEFAULT.
     */
    public static TaxMode getFirst(Set<TaxMode> taxMode) {
        return taxMode.stream().sorted().findFirst().orElse(DEFAULT);
    }

    /**
     * Keyed by upper-cased constant name, so getForNameOrDefault can match "simple" or "Simple"
     * with one lookup.
     */
    private static Map<String, TaxMode> cached = getAllModes().collect(Collectors.toMap(k -> k.name().toUpperCase(), k -> k));

    public static TaxMode getForNameOrDefault(String name) {
        if (name == null)
            return DEFAULT;

        return cached.getOrDefault(name.toUpperCase(), TaxMode.DEFAULT);
    }
}
