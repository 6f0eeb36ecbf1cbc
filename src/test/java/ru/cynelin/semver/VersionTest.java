package ru.cynelin.semver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void parsesMissingPartsAsZeroAndComparesNumerically() {
        assertEquals(Version.of(665, 4, 0), Version.of("665.4"));
        assertEquals("2.2.0", Version.of("2.2").toComparableString());
        assertTrue(Version.of("665.10.1").compareTo(Version.of("665.9.30")) > 0);
        assertTrue(Version.of("1.0.0").compareTo(Version.of(1)) == 0);
    }

    @Test
    void rejectsWhatIsNoVersion() {
        assertThrows(IllegalArgumentException.class, () -> Version.of("abc"));
        assertThrows(IllegalArgumentException.class, () -> Version.of("1.2.3.4"));
    }
}
